/*
 * Logs each line of a console message separately at info level, splitting on LF or CRLF, so a
 * multi-line server reply becomes several log entries.
 */
package com.ap.DroidFtp;

import android.content.Context;
import android.util.Log;

import cz.dhl.ui.CoConsole;

/**
 * Prints each line of the FTP dialogue to the Android log under the app's tag.
 */
public class DConsole implements CoConsole {
	private static final String TAG = "DroidFtp";

	public DConsole(Context context) {
	}

	public void print(String message) {
		for (String line : message.split("\r?\n")) {
			Log.i(TAG, line);
		}
	}
}
