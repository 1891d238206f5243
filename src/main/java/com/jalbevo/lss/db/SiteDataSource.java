/*
 * Caches the site list in the sites table and answers lookups between site names, site ids and
 * shift times. open() must be called after construction to set database, which the query and write
 * methods all use. Saves always insert and nothing here enforces unique names or ids, so repeated
 * saves add duplicates unless deleteSites clears the table first; the lookups then return the
 * first matching row.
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
import java.util.List;

public class SiteDataSource {
    private static final String TAG = "SiteDataSource";

    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;


    public SiteDataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    public void close() {
        dbHelper.close();
    }


    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void deleteSites() {
        database.delete(Tables.TABLE_SITES, null, null);
    }

    /**
     * Saves only id and name; the shift columns stay null.
     */
    public void saveSite(String siteId, String name) {
        Log.d(TAG, "saveSite start.");
        try {
            ContentValues values = new ContentValues();
            values.put(SiteColumns.COLUMN_SITE_ID, siteId);
            values.put(SiteColumns.COLUMN_SITE_NAME, name);
            database.insert(Tables.TABLE_SITES, null, values);
            Log.d(TAG, "saveSite success.");
        } catch (Exception ex) {
            LoggerUtils.log(TAG, ex);
            Log.e(TAG, "Exception occurred in saveSite", ex);
        }
        Log.d(TAG, "saveSite end.");
    }

    /**
     * Saves a Site together with its shift start and end, which shiftDetailsFor reads back.
     */
    public void saveSite(Site site) {
        Log.d(TAG, "saveSite start.");
        try {
            ContentValues values = new ContentValues();
            values.put(SiteColumns.COLUMN_SITE_ID, site.getSiteId());
            values.put(SiteColumns.COLUMN_SITE_NAME, site.getSiteName());
            values.put(SiteColumns.COLUMN_SHIFT_START, site.getShiftStart());
            values.put(SiteColumns.COLUMN_SHIFT_END, site.getShiftEnd());
            database.insert(Tables.TABLE_SITES, null, values);
            Log.d(TAG, "saveSite success.");
        } catch (Exception ex) {
            LoggerUtils.log(TAG, ex);
            Log.e(TAG, "Exception occurred in saveSite", ex);
        }
        Log.d(TAG, "saveSite end.");
    }

    /**
     * Returns the site_id of the first site whose name matches exactly, or null when no row matches.
     */
    public String idFor(String name) {
        Log.d(TAG, "idFor start.");
        final Cursor cursor = database.query(Tables.TABLE_SITES, new String[]{SiteColumns.COLUMN_SITE_ID}, SiteColumns.COLUMN_SITE_NAME + " = ?", new String[]{name}, null,
                null, null);
        // moveToFirst returns false on an empty cursor, which selects null without reading a
        // column.
        String site_id = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SITE_ID)) : null;
        cursor.close();
        Log.d(TAG, "idFor end.");
        return site_id;
    }

    /**
     * Returns {shiftStart, shiftEnd} for the first site with this name, both null when no row
     * matches. Sites saved through the two-argument saveSite have null times here.
     */
    public String[] shiftDetailsFor(String name) {
        Log.d(TAG, "shiftDetailsFor start.");
        final Cursor cursor = database.query(Tables.TABLE_SITES, new String[]{SiteColumns.COLUMN_SHIFT_START, SiteColumns.COLUMN_SHIFT_END}, SiteColumns.COLUMN_SITE_NAME + " = ?", new String[]{name}, null, null, null);
        boolean found = cursor.moveToFirst();
        String shiftStart = found ? cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SHIFT_START)) : null;
        String shiftEnd = found ? cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SHIFT_END)) : null;
        cursor.close();
        Log.d(TAG, "shiftDetailsFor end.");
        return new String[]{shiftStart, shiftEnd};
    }


    /**
     * Looks up a site's name by its siteId, or null when no row matches, in the same way as idFor.
     */
    public String search(String siteId) {
        Log.d(TAG, "search start.");
        final Cursor cursor = database.query(Tables.TABLE_SITES, new String[]{SiteColumns.COLUMN_SITE_NAME}, SiteColumns.COLUMN_SITE_ID + " = ?", new String[]{siteId}, null,
                null, null);
        String site_name = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SITE_NAME)) : null;
        cursor.close();
        Log.d(TAG, "search end.");
        return site_name;
    }

    /**
     * Walks every row in query order. On an empty table moveToFirst leaves the cursor after the
     * last row, so the loop never runs and an empty list is returned. Shift times are not
     * selected, so the returned Sites carry only id and name.
     */
    public List<Site> getAllSites() {
        List<Site> sitesList = new ArrayList<>();
        final Cursor cursor = database.query(Tables.TABLE_SITES, new String[]{SiteColumns.COLUMN_SITE_ID, SiteColumns.COLUMN_SITE_NAME}, null, null, null,
                null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Site site = new Site();
            site.setSiteId(cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SITE_ID)));
            site.setSiteName(cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SITE_NAME)));
            sitesList.add(site);
            cursor.moveToNext();
        }
        cursor.close();

        return sitesList;
    }

    /**
     * Returns up to size site names that contain siteName anywhere, by wrapping it in % for LIKE;
     * any % or _ in siteName also act as wildcards. For example, siteName "north" with size 2 over
     * North Gate, Northfield and Southport gives [North Gate, Northfield] in the order SQLite
     * returns them, since SQLite LIKE ignores ASCII case.
     */
    public List<String> searchByName(String siteName, int size) {
        List<String> sitesList = new ArrayList<>();
        String search = "%" + siteName + "%";
        final Cursor cursor = database.query(Tables.TABLE_SITES, new String[]{SiteColumns.COLUMN_SITE_NAME},
                SiteColumns.COLUMN_SITE_NAME + " LIKE ?", new String[]{search}, null, null, null);
        cursor.moveToFirst();
        // The limit stops the loop only when the list size equals size exactly: size 0 returns an
        // empty list, and a negative size never matches, so all matches are returned.
        while (!(cursor.isAfterLast()) && sitesList.size() != size) {
            String site_name = cursor.getString(cursor.getColumnIndex(SiteColumns.COLUMN_SITE_NAME));
            sitesList.add(site_name);
            cursor.moveToNext();
        }
        cursor.close();

        return sitesList;
    }

}
