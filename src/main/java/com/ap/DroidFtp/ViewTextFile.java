/*
 * Puts the "filetext" string into a TextView inside a ScrollView, both built in code, so long text
 * scrolls vertically. A missing extra shows an empty view.
 */
package com.ap.DroidFtp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the text of the extra "filetext", scrollable.
 */
public class ViewTextFile extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView scroll = new ScrollView(this);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("filetext"));
		scroll.addView(text);
		setContentView(scroll);
	}
}
