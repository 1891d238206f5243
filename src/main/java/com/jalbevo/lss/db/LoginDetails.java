/*
 * Keeps the logged-in user's record, including a site name, in the loginDetails table. After
 * construction, open() must run to set database before any read, write or update, and close()
 * releases the helper. saveUser and saveDetails always insert a new row, while getUser and getSite
 * read only the first row returned, so call empty() before saving a new login if it should replace
 * the stored user. Each update method rewrites one column on every row whose user_name matches the
 * given User. The save, get and update methods catch and log exceptions, so failures show up as
 * null results or unchanged rows.
 */
package com.jalbevo.lss.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbevo.lss.utils.LoggerUtils;

public class LoginDetails
{

	private static final String TAG = "LoginDetails";

	private Context context;
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;

	public LoginDetails( Context context )
	{
		this.context = context;
		dbHelper = new SQLiteHelper( context );
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Inserts a partial row with only name, password and token; every other column is left null
	 * and reads back as null.
	 */
	public void saveUser( String userName, String password, String token )
	{
		Log.d( TAG, "saveUser start." );
		try
		{
			ContentValues values = new ContentValues();
			values.put( UserColumns.COLUMN_USER_NAME, userName );
			values.put( UserColumns.COLUMN_USER_PASSWORD, password );
			values.put( UserColumns.COLUMN_USER_TOKEN, token );
			database.insert( Tables.TABLE_LOGIN_DETAILS, null, values );
			Log.d( TAG, "saveUser success." );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in saveUser", ex );
		}
		Log.d( TAG, "saveUser end." );
	}

	/**
	 * Builds a User from the cursor's current row, setting a field only when the cursor has that
	 * column, so a narrower projection leaves the missing fields at the User defaults. Email,
	 * regId, regWithWebServer and site_name are not copied.
	 */
	private User cursorToUser( Cursor cursor )
	{
		User user = new User();
		if( cursor.getColumnIndex( UserColumns.COLUMN_ID ) > -1 )
		{
			user.setId( cursor.getLong( cursor.getColumnIndex( UserColumns.COLUMN_ID ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_USER_ID ) > -1 )
		{
			user.setUserId( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_USER_ID ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_USER_NAME ) > -1 )
		{
			user.setUserName( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_USER_NAME ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_FIRST_NAME ) > -1 )
		{
			user.setFirstName( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_FIRST_NAME ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_LAST_NAME ) > -1 )
		{
			user.setLastName( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_LAST_NAME ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_USER_PHONE_NO ) > -1 )
		{
			user.setUserPhoneNo( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_USER_PHONE_NO ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_USER_PASSWORD ) > -1 )
		{
			user.setPassword( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_USER_PASSWORD ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_FIRE_BASE_ID ) > -1 )
		{
			user.setFirebaseId( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_FIRE_BASE_ID ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_USER_TOKEN ) > -1 )
		{
			user.setToken( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_USER_TOKEN ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_ROLE ) > -1 )
		{
			user.setRole( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_ROLE ) ) );
		}
		if( cursor.getColumnIndex( UserColumns.COLUMN_STATE ) > -1 )
		{
			user.setState( cursor.getString( cursor.getColumnIndex( UserColumns.COLUMN_STATE ) ) );
		}
		Log.d( TAG, "User Object : " + user );
		return user;
	}

	/**
	 * Deletes all rows; there is no try block, so database errors reach the caller.
	 */
	public void empty()
	{
		database.delete( Tables.TABLE_LOGIN_DETAILS, null, null );
	}

	/**
	 * Returns the first row as a User, or null when the table is empty or the query throws. The
	 * declared SQLException is not thrown from here, because every exception inside is caught.
	 */
	public User getUser() throws SQLException
	{
		User user = null;
		try
		{
			final Cursor cursor = database.rawQuery( "SELECT * FROM " + Tables.TABLE_LOGIN_DETAILS + ";", null );
			if( null == cursor || 0 == cursor.getCount() )
			{
				if( null != cursor )
				{
					cursor.close();
				}
				return null;
			}
			cursor.moveToFirst();
			user = cursorToUser( cursor );
			cursor.close();
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in getUser", ex );
		}
		Log.d( TAG, "user : " + user );
		return user;
	}

	/**
	 * Reads site_name from the first row, as stored by saveDetails; the result is null when the
	 * table is empty, the value was never set, or the query throws.
	 */
	public String getSite() throws SQLException
	{
		String site_name = null;
		try
		{
			final Cursor cursor = database.rawQuery( "SELECT * FROM " + Tables.TABLE_LOGIN_DETAILS + ";", null );
			if( null == cursor || 0 == cursor.getCount() )
			{
				if( null != cursor )
				{
					cursor.close();
				}
				return null;
			}
			cursor.moveToFirst();
			if( cursor.getColumnIndex( SiteColumns.COLUMN_SITE_NAME ) > -1 )
			{
				site_name = cursor.getString( cursor.getColumnIndex( SiteColumns.COLUMN_SITE_NAME ) );
			}
			cursor.close();
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in getSite", ex );
		}
		Log.d( TAG, "site : " + site_name );
		return site_name;
	}

	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Writes the User's firebaseId value, not a separate reg id, into the regId column of the rows
	 * for that user name; a name with no row changes nothing.
	 */
	public void updateUserRegId( User user )
	{
		try
		{
			String updateSQL =
					"Update " + Tables.TABLE_LOGIN_DETAILS + " set " + UserColumns.COLUMN_REG_ID + " = ? "
							+ "Where " + UserColumns.COLUMN_USER_NAME + " = ?;";
			// Any SQL error is caught here and only logged.
			database.execSQL( updateSQL, new Object[]{user.getFirebaseId(), user.getUserName()} );
			Log.d( TAG, "regId updated successfully ..!" );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in updateSettings", ex );
		}
	}

	/**
	 * Marks the matching rows as registered by writing the literal 'Y' into regWithWebServer.
	 */
	public void updateDeviceRegWithServer( User user )
	{
		try
		{
			String updateSQL =
					"Update " + Tables.TABLE_LOGIN_DETAILS + " set " + UserColumns.COLUMN_REG_WITH_SERVER + " = 'Y' "
							+ "Where " + UserColumns.COLUMN_USER_NAME + " = ?;";
			database.execSQL( updateSQL, new Object[]{user.getUserName()} );
			Log.d( TAG, "updateDeviceRegWithServer updated successfully ..!" );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in updateDeviceRegWithServer", ex );
		}
	}

	/**
	 * The token is bound as the first argument and user_name as the second, so the array order
	 * must follow the placeholders.
	 */
	public void updateUserToken( User user )
	{
		try
		{
			String updateSQL =
					"Update " + Tables.TABLE_LOGIN_DETAILS + " set " + UserColumns.COLUMN_USER_TOKEN + " = ? "
							+ "Where " + UserColumns.COLUMN_USER_NAME + " = ?;";
			database.execSQL( updateSQL, new Object[]{user.getToken(), user.getUserName()} );
			Log.d( TAG, "token updated successfully ..!" );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in updateSettings", ex );
		}
	}


	public void updateFirebaseId( User user )
	{
		try
		{
			String updateSQL =
					"Update " + Tables.TABLE_LOGIN_DETAILS + " set " + UserColumns.COLUMN_FIRE_BASE_ID + " = ? "
							+ "Where " + UserColumns.COLUMN_USER_NAME + " = ?;";
			database.execSQL( updateSQL, new Object[]{user.getFirebaseId(), user.getUserName()} );
			Log.d( TAG, "firebaseId updated successfully ..!" );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in updateSettings", ex );
		}
	}

	/**
	 * Inserts the full user row plus the site name that getSite later reads; regId and
	 * regWithWebServer are left null until the update methods set them.
	 */
	public void saveDetails( User user, String site_name )
	{
		Log.d( TAG, "saveDetails start." );
		try
		{

			ContentValues values = new ContentValues();
			values.put( UserColumns.COLUMN_FIRST_NAME, user.getFirstName() );
			values.put( UserColumns.COLUMN_LAST_NAME, user.getLastName() );
			values.put( UserColumns.COLUMN_USER_NAME, user.getUserName() );
			values.put( UserColumns.COLUMN_USER_PASSWORD, user.getPassword() );
			values.put( UserColumns.COLUMN_USER_ID, user.getUserId() );
			values.put( UserColumns.COLUMN_USER_TOKEN, user.getToken() );
			values.put( UserColumns.COLUMN_USER_PHONE_NO, user.getUserPhoneNo() );
			values.put( UserColumns.COLUMN_FIRE_BASE_ID, user.getFirebaseId() );
			values.put( UserColumns.COLUMN_USER_EMAIL, user.getEmail() );
			values.put( UserColumns.COLUMN_ROLE, user.getRole() );
			values.put( UserColumns.COLUMN_STATE, user.getState() );
			values.put( SiteColumns.COLUMN_SITE_NAME, site_name );
			database.insert( Tables.TABLE_LOGIN_DETAILS, null, values );
			Log.d( TAG, "saveDetails success." );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in saveDetails", ex );
		}
		Log.d( TAG, "saveDetails end." );
	}


	/**
	 * Saves the user's work state, which cursorToUser reads back through getUser.
	 */
	public void updateState( User user )
	{
		try
		{
			String updateSQL =
					"Update " + Tables.TABLE_LOGIN_DETAILS + " set " + UserColumns.COLUMN_STATE + " = ? "
							+ "Where " + UserColumns.COLUMN_USER_NAME + " = ?;";
			database.execSQL( updateSQL, new Object[]{user.getState(), user.getUserName()} );
			Log.d( TAG, "state updated successfully ..!" );
		}
		catch( Exception ex )
		{
			LoggerUtils.log( TAG, ex );
			Log.e( TAG, "Exception occurred in updateSettings", ex );
		}
	}

}
