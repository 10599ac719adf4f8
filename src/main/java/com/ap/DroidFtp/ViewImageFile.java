/*
 * Decodes the "filetext" byte array into a bitmap and shows it in an ImageView built in code. A
 * missing extra makes data.length throw, and bytes that aren't an image leave the view empty.
 */
package com.ap.DroidFtp;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the image whose bytes are the extra "filetext".
 */
public class ViewImageFile extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte[] data = getIntent().getByteArrayExtra("filetext");
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		setContentView(image);
	}
}
