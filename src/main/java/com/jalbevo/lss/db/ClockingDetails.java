/*
 * Stores one clocking record per point id in the clocking table and reads it back. A caller
 * constructs it, calls open() to get the writable database, then uses insertOrReplace, valuesFor
 * or empty, and calls close() when done. The database field stays null until open() runs, so the
 * other methods need open() first.
 */
package com.jalbevo.lss.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbevo.lss.utils.LoggerUtils;

public class ClockingDetails
{
	private static final String TAG = "ClockingDetails";

	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;

	public ClockingDetails( Context context )
	{
		dbHelper = new SQLiteHelper( context );
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Deletes every row of the clocking table; there is no try block, so database errors reach the
	 * caller.
	 */
	public void empty()
	{
		database.delete( Tables.TABLE_CLOCKING, null, null );
	}

	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * The id column has no unique constraint, so an existing row with the same id is deleted
	 * before the insert to keep ids unique. Errors are logged and swallowed, so a failed insert
	 * can leave the old row gone.
	 */
	public void insertOrReplace( String pointId, String scan, String image, String date )
	{
		Log.d( TAG, "insertOrReplace start." );
		try
		{

			ContentValues values = new ContentValues();
			values.put( ClockingColumns.COLUMN_ID, pointId );
			values.put( ClockingColumns.COLUMN_SCAN, scan );
			values.put( ClockingColumns.COLUMN_IMAGE, image );
			values.put( ClockingColumns.COLUMN_DATE, date );
			database.delete( Tables.TABLE_CLOCKING, ClockingColumns.COLUMN_ID + " = ?", new String[]{pointId} );
			database.insert( Tables.TABLE_CLOCKING, null, values );
			Log.d( TAG, "insertOrReplace success." );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in insertOrReplace", ex );
		}
		Log.d( TAG, "insertOrReplace end." );
	}

	/**
	 * Returns {image, scan, date} for the point, which is not the scan-then-image order used by
	 * insertOrReplace, or null when no row matches; if several rows share the id, the first one
	 * read is used.
	 */
	public String[] valuesFor( String pointId )
	{
		Log.d( TAG, "valuesFor start." );
		final Cursor cursor = database.query( Tables.TABLE_CLOCKING,
				new String[]{ClockingColumns.COLUMN_SCAN, ClockingColumns.COLUMN_IMAGE, ClockingColumns.COLUMN_DATE},
				ClockingColumns.COLUMN_ID + " = ?", new String[]{pointId},
				null, null, null );
		if( null == cursor )
		{
			return null;
		}
		else if( 0 == cursor.getCount() )
		{
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		String imageName = cursor.getString( cursor.getColumnIndex( ClockingColumns.COLUMN_IMAGE ) );
		String scan = cursor.getString( cursor.getColumnIndex( ClockingColumns.COLUMN_SCAN ) );
		String date = cursor.getString( cursor.getColumnIndex( ClockingColumns.COLUMN_DATE ) );
		cursor.close();
		Log.d( TAG, "valuesFor end." );
		return new String[]{imageName, scan, date};
	}

}
