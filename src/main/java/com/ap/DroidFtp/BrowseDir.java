/*
 * Lists a local folder as a ".." row followed by one row per entry, starting at external storage.
 * showDir replaces the folder, its sorted entries and the adapter together, and onListItemClick
 * indexes those entries by row. A tap on a folder or on ".." calls showDir again. A tap on a file
 * broadcasts the file's name and folder path, then ends the screen.
 */
package com.ap.DroidFtp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks the local file to upload: lists the device's storage, a folder row opens it, ".." goes
 * up, and a file row broadcasts SELECTED_UPLOAD_FILE with its name and folder, then closes.
 */
public class BrowseDir extends ListActivity {
	public static final String SELECTED_UPLOAD_FILE = "com.ap.DroidFtp.SELECTED_UPLOAD_FILE";
	/**
	 * The folder on screen. Its parent is the ".." target, and its path is sent as
	 * selectedUploadDir.
	 */
	private File dir;
	/**
	 * Entries of dir in row order after "..". It must always be replaced together with the
	 * adapter, or rows and files stop lining up.
	 */
	private File[] files;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File newDir) {
		dir = newDir;
		// listFiles gives null when the folder can't be read. The empty array then leaves only the
		// ".." row, so the user can still go up.
		files = dir.listFiles();
		if(files == null){
			files = new File[0];
		}
		// Sorting here, before the rows are built, keeps files[i] behind row i + 1. File.compareTo
		// orders by pathname.
		Arrays.sort(files);
		ArrayList<String> rows = new ArrayList<String>();
		rows.add("..");
		for(int i = 0; i < files.length; i++){
			rows.add(files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.dir_row, R.id.dirlist, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row 0 is "..", so file i stands in row i + 1.
		if(position == 0){
			// At the filesystem root getParentFile is null, so a tap on ".." there does nothing.
			if(dir.getParentFile() != null){
				showDir(dir.getParentFile());
			}
		} else if(files[position - 1].isDirectory()){
			showDir(files[position - 1]);
		} else {
			Intent selected = new Intent(SELECTED_UPLOAD_FILE);
			selected.putExtra("selectedUploadName", files[position - 1].getName());
			selected.putExtra("selectedUploadDir", dir.getPath());
			sendBroadcast(selected);
			finish();
		}
	}
}
