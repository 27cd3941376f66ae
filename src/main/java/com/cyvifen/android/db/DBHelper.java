package com.cyvifen.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the ecgble.db SQLite database and creates three tables on first use: sessions, files that
 * each point by session_id to a session row, and devices keyed by device_id. Raising
 * DATABASE_VERSION makes onUpgrade run on existing installs, which drops and recreates every
 * table.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME ="ecgble.db";
	private static final int DATABASE_VERSION =7;
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE session_table(id INTEGER PRIMARY KEY AUTOINCREMENT ,session TEXT, date_start INTEGER,date_stop INTEGER, status_flag INTEGER, flag_send_start INTEGER, flag_send_stop INTEGER )");
		// SQLite checks this foreign key only when foreign key support is turned on for the
		// connection.
		db.execSQL("CREATE TABLE files_table(id INTEGER PRIMARY KEY AUTOINCREMENT ,session_id INTEGER NOT NULL, session STRING NOT NULL, number INTEGER, path TEXT, flag_send INTEGER, FOREIGN KEY(session_id) REFERENCES session_table(id))");
		// device_id is an INTEGER PRIMARY KEY, so it is the rowid; inserting an id that already
		// exists fails as a duplicate.
		db.execSQL("CREATE TABLE devices_table(device_id INTEGER PRIMARY KEY,serial_number TEXT, device_mac STRING NOT NULL )");
	}

	// Any version change drops all tables and recreates them empty
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS session_table");
		db.execSQL("DROP TABLE IF EXISTS files_table");
		db.execSQL("DROP TABLE IF EXISTS devices_table");
		onCreate(db);
	}
}
