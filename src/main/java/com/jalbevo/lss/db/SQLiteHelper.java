/*
 * Opens the lss.db file shared by every data source class here, each of which creates its own
 * helper. On first open, onCreate builds the loginDetails, users, sites and clocking tables from
 * Tables. When DATABASE_VERSION is raised, onUpgrade drops all four tables and rebuilds them, so
 * every stored row is lost.
 */
package com.jalbevo.lss.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "lss.db";
	/**
	 * Raise this after changing any table definition in Tables; existing installs then rebuild
	 * empty tables.
	 */
	private static final int DATABASE_VERSION = 11;

	SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d("SQLiteHelper", "SQLiteHelper create database start");
		String sql = Tables.getCreateLoginTableQry();
		Log.d("SQLiteHelper", "Create Table loginDetails query : " + sql);
		database.execSQL(sql);

		sql = Tables.getCreateUsersTableQry();
		Log.d("SQLiteHelper", "Create Table users query : " + sql);
		database.execSQL(sql);

		sql = Tables.getCreateSitesTableQry();
		Log.d("SQLiteHelper", "Create Table sites query : " + sql);
		database.execSQL(sql);

		sql = Tables.getCreateClockingTableQry();
		Log.d("SQLiteHelper", "Create Table clocking query : " + sql);
		database.execSQL(sql);


		Log.d("SQLiteHelper", "SQLiteHelper create database end");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(SQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets each drop run even when that table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_LOGIN_DETAILS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_SITES);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_CLOCKING);
		Log.d(SQLiteHelper.class.getName(), "DataBase cleared");
		onCreate(db);
	}
}
