/*
 * Turns a copy's progress into broadcasts. setFile fires when a file starts, with its name and
 * size. setProgress fires for each increment. setComplete fires at the end, with the name and a
 * success flag. Receivers must match the three actions and read the exact extra keys used here;
 * the file name is "name" in one broadcast and "fName" in another.
 */
package com.ap.DroidFtp;

import android.content.Context;
import android.content.Intent;

import cz.dhl.ui.CoProgress;

/**
 * Broadcasts the progress of a copy to DroidFtp's receivers, and stops the copy once aborted.
 */
public class Fudge implements CoProgress {
	public static final String MY_FILE_CHANGED_ACTION = "com.ap.DroidFtp.FILE_CHANGED";
	public static final String MY_PROGRESS_CHANGED_ACTION = "com.ap.DroidFtp.PROGRESS_CHANGED";
	public static final String MY_FILE_COMPLETE_ACTION = "com.ap.DroidFtp.FILE_COMPLETE";
	private final Context context;
	/**
	 * volatile, so a setAborted made on one thread is seen by isAborted on another without
	 * locking.
	 */
	private volatile boolean aborted;

	public Fudge(Context context) {
		this.context = context;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void setFile(String name, long size) {
		context.sendBroadcast(new Intent(MY_FILE_CHANGED_ACTION).putExtra("name", name).putExtra("size", size));
	}

	public void setProgress(int inc) {
		context.sendBroadcast(new Intent(MY_PROGRESS_CHANGED_ACTION).putExtra("inc", inc));
	}

	public void setComplete(String name, boolean succ) {
		context.sendBroadcast(new Intent(MY_FILE_COMPLETE_ACTION).putExtra("fName", name).putExtra("succ", succ));
	}
}
