/*
 * Stores, lists, clears and substring-searches rows of the SQLite "users" table, turning each row
 * into a User. The constructor only creates the helper, so open() must run before any data method,
 * since each of them uses the database field that open() assigns; close() releases the helper.
 * Every read runs a query, maps each row through cursorToUser and closes the cursor before
 * returning. Searches build an OR of LIKE clauses with one bound argument per column.
 */
package com.jalbevo.lss.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbevo.lss.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.IntStream;

public class UserDataSource {

    private SQLiteDatabase  database;
    private SQLiteHelper    dbHelper;
    /**
     * Projection used by every query here; cursorToUser fills only the User fields whose column
     * appears in the cursor.
     */
    private String[]        allColumns = { 

        "id",
        "userId",
        "first_name",
        "last_name", 
        "user_name",
        "role"
    }; 

    private static final String TAG    = "UserDataSource";

    public UserDataSource(Context context) {

        dbHelper = new SQLiteHelper(context);
    }

    public void close() {

        dbHelper.close();
    }

    public void open() throws SQLException {

        database = dbHelper.getWritableDatabase();
    }

    public void deleteUsers() {

        // A null where clause removes every row in the table.
        database.delete("users", null, null);
    }

    public List<User> getAllUsers() {

        List<User> userList = new ArrayList<User>();
        Cursor cursor       = database.query("users", allColumns, null, null, null, null, null);

        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            User user = cursorToUser(cursor);
            userList.add(user);
            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();
        return userList;
    }

    private User cursorToUser(Cursor cursor) {

        User user = new User();

        // getColumnIndex gives -1 for a column absent from the result, so that setter is skipped
        // and the field keeps the User default.
        if(cursor.getColumnIndex("id") > -1) {

            user.setId(cursor.getLong(cursor.getColumnIndex("id")));
        }
        
        if(cursor.getColumnIndex("userId") > -1) {

            user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
        }
        
        if(cursor.getColumnIndex("first_name") > -1) {

            user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        }
        
        if(cursor.getColumnIndex("last_name") > -1) {

            user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        }
        
        if(cursor.getColumnIndex("user_name") > -1) {

           user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
        }
        
        if(cursor.getColumnIndex("role") > -1) {
        	
            user.setRole(cursor.getString(cursor.getColumnIndex("role")));
         }
        
        
        Log.d(TAG, "User Object : " + user);
        return user;
    }

    public void saveUser(User user) {

        Log.d(TAG, "saveUser start.");

        try {

            // No "id" value is put, so only the five user fields come from the User object.
            ContentValues values = new ContentValues();
            values.put("first_name", user.getFirstName());
            values.put("last_name", user.getLastName());
            values.put("user_name", user.getUserName());
            values.put("role", user.getRole());
            values.put("userId", user.getUserId());
            database.insert("users", null, values);

            Log.d(TAG, "saveUser success.");
        }
        catch (Exception ex) {

            // Any exception, including one from calling this before open(), is logged here and not
            // rethrown, so the method returns normally either way.
            LoggerUtils.log(TAG, ex);
            Log.e(TAG, "Exception occurred in saveUser", ex);
        }
        Log.d(TAG, "saveUser end.");
    }

    public User searchById(String userId) {

        // The match uses LIKE with wildcards on both sides, so "12" also matches a userId of
        // "123"; limit 1 returns the first matching row, or null when none match.
        List<User> users = search(new String[]{"userId"}, userId, 1);
        if (users != null && users.size() > 0) {

            return users.get(0);
        }
        return null;
    }

    public List<User> searchByName(String searchParam, int limit) {

        // A row matches when any one of the three name columns contains searchParam.
        return search(new String[]{"first_name", "last_name", "user_name"}, searchParam, limit);
    }

    private List<User> search(String[] params, String searchParam, int limit) {

        List<User> userList = new ArrayList<User>();

        // For {"first_name","last_name"} this yields "first_name LIKE ? OR last_name LIKE ?".
        StringJoiner joiner = new StringJoiner(" OR ");
        Arrays.stream(params).map(param -> param + " LIKE ?").forEach(joiner::add);
        String where = joiner.toString();

        // One argument per placeholder, all the same term: "ann" with three columns gives
        // {"%ann%","%ann%","%ann%"}; any % or _ inside searchParam also acts as a pattern.
        String[] whereArgs = IntStream.range(0, params.length).mapToObj(index -> "%" + searchParam + "%").toArray(String[]::new);
        Cursor cursor        = database.query("users", allColumns, where, whereArgs, null, null, null);

        cursor.moveToFirst();

        // The limit is applied while reading rather than in SQL: with limit 0 the size already
        // equals it and nothing is read, while a negative limit never matches, so all rows come
        // back.
        while (!cursor.isAfterLast() && userList.size() != limit) {

            User user = cursorToUser(cursor);
            userList.add(user);
            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();
        return userList;
    }
}
