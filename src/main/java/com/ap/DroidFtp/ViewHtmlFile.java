/*
 * Renders the HTML string of the "filetext" extra in a WebView built in code. The page is loaded
 * with no base URL and declared as UTF-8.
 */
package com.ap.DroidFtp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the HTML page of the extra "filetext", rendered.
 */
public class ViewHtmlFile extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.loadDataWithBaseURL(null, getIntent().getStringExtra("filetext"), "text/html", "utf-8", null);
		setContentView(web);
	}
}
