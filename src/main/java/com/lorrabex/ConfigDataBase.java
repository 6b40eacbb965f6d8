/*
 * SQLite helper for the table that maps Bluetooth device addresses to user-given names. Each row
 * has an autoincrement _id, a name and an address.
 */
package com.lorrabex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class ConfigDataBase extends SQLiteOpenHelper implements BaseColumns{
	public static final String UID = "_id";
	public static final String TABLE_NAME = "config_device_table";
	public final static String DEVICENAME="device_name";
	public final static String DEVICEADDRESS="device_address";
	
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "btm_database.db";
	
		
	
	/**
	 * Columns are UID, DEVICENAME and DEVICEADDRESS, the same names the scan screen uses in its
	 * queries.
	 */
	private static final String SQL_CREATE_ENTRIES =
		    "CREATE TABLE " + TABLE_NAME + " (" +
		    UID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			DEVICENAME + " VARCHAR(255)," +
			DEVICEADDRESS + " VARCHAR(255)"+
		    ");";

	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "+TABLE_NAME;

	
	public ConfigDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	    Log.w("LOG_TAG", 
	                    "?????????? ???? ?????? ? ?????? " + oldVersion + " ?? ?????? " 
	                    + newVersion + ", ??????? ?????? ??? ?????? ??????");
	    // An upgrade drops and recreates the table, so every saved device name is lost when
	    // DATABASE_VERSION rises.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(db);
	}

}
