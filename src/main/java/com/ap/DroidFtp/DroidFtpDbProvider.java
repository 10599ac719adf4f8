/*
 * Opens the app's SQLite database through a helper that makes the servers table when the file is
 * first created. fetchServer reads one server's row by name, and updateBaseDir rewrites its base
 * folder. open must run before either of them, because both use the db field it sets. close
 * releases the database through the helper.
 */
package com.ap.DroidFtp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved servers, one row each in the servers table of the app's database, keyed by name.
 */
public class DroidFtpDbProvider {
	private static final String DATABASE_NAME = "droidftp.db";
	private static final String SERVERS = "servers";
	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		public void onCreate(SQLiteDatabase db) {
			// name is the primary key, so there is one row per server name. Columns left out of an
			// insert become port 21 and empty strings for user, password and base folder.
			db.execSQL("CREATE TABLE " + SERVERS + " (name TEXT PRIMARY KEY, hostname TEXT NOT NULL,"
					+ " port INTEGER NOT NULL DEFAULT 21, username TEXT NOT NULL DEFAULT '',"
					+ " pass TEXT NOT NULL DEFAULT '', basedir TEXT NOT NULL DEFAULT '')");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DroidFtpDbProvider(Context context) {
		helper = new DatabaseHelper(context);
	}

	public DroidFtpDbProvider open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/** The server's row, with the cursor already on it. */
	public Cursor fetchServer(String sName) {
		Cursor c = db.query(SERVERS, null, "name = ?", new String[] { sName }, null, null, null);
		// With an unknown name the cursor has no rows and moveToFirst returns false, so callers
		// must check the count before reading columns.
		c.moveToFirst();
		return c;
	}

	public boolean updateBaseDir(String sName, String dir) {
		ContentValues values = new ContentValues();
		values.put("basedir", dir);
		// True only when a row with that name was changed. An unknown name gives false and writes
		// nothing.
		return db.update(SERVERS, values, "name = ?", new String[] { sName }) > 0;
	}
}
