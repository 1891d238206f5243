/*
 * Holds the table names and builds the CREATE TABLE statements that SQLiteHelper runs, taking
 * column names from UserColumns, SiteColumns and ClockingColumns. The loginDetails, users and
 * sites tables each get an autoincrement integer id key. The clocking table has no key, so its
 * text id can repeat at the schema level.
 */
package com.jalbevo.lss.db;

class Tables {

    /**
     * These names are used both in the CREATE statements and in every query, so renaming one
     * changes the schema and needs a DATABASE_VERSION bump in SQLiteHelper.
     */
    static final String TABLE_SITES = "sites";
    static final String TABLE_LOGIN_DETAILS = "loginDetails";
    static final String TABLE_USERS = "users";
    static final String TABLE_CLOCKING = "clocking";

    /**
     * Also holds site_name and the state, password and regId columns, which the users table lacks.
     */
    static String getCreateLoginTableQry() {
        return "create table " + TABLE_LOGIN_DETAILS
                + "("
                + UserColumns.COLUMN_ID + " integer primary key autoincrement,"
                + UserColumns.COLUMN_USER_ID + " Text,"
                + UserColumns.COLUMN_FIRST_NAME + " Text,"
                + UserColumns.COLUMN_LAST_NAME + " Text,"
                + UserColumns.COLUMN_USER_NAME + " Text,"
                + UserColumns.COLUMN_USER_PASSWORD + " Text,"
                + UserColumns.COLUMN_USER_PHONE_NO + " Text,"
                + UserColumns.COLUMN_USER_EMAIL + " Text,"
                + UserColumns.COLUMN_FIRE_BASE_ID + " Text,"
                + UserColumns.COLUMN_REG_ID + " Text,"
                + UserColumns.COLUMN_USER_TOKEN + " Text,"
                + UserColumns.COLUMN_ROLE + " Text,"
                + UserColumns.COLUMN_STATE + " Text,"
                + UserColumns.COLUMN_REG_WITH_SERVER + " Text, "
                + SiteColumns.COLUMN_SITE_NAME + " Text );";
    }

    /**
     * id holds the pointId passed to ClockingDetails, stored as text rather than as a generated
     * key.
     */
    static String getCreateClockingTableQry() {
        return "create table " + TABLE_CLOCKING
                + "("
                + ClockingColumns.COLUMN_ID + " Text,"
                + ClockingColumns.COLUMN_SCAN + " Text,"
                + ClockingColumns.COLUMN_IMAGE + " Text,"
                + ClockingColumns.COLUMN_DATE + " Text );";
    }

    /**
     * Has no password, regId, state or site_name columns, so a User stored here would lose those
     * fields.
     */
    static String getCreateUsersTableQry() {
        return "create table " + TABLE_USERS
                + "("
                + UserColumns.COLUMN_ID + " integer primary key autoincrement,"
                + UserColumns.COLUMN_USER_ID + " Text,"
                + UserColumns.COLUMN_FIRST_NAME + " Text,"
                + UserColumns.COLUMN_LAST_NAME + " Text,"
                + UserColumns.COLUMN_USER_NAME + " Text,"
                + UserColumns.COLUMN_USER_PHONE_NO + " Text,"
                + UserColumns.COLUMN_USER_EMAIL + " Text,"
                + UserColumns.COLUMN_FIRE_BASE_ID + " Text,"
                + UserColumns.COLUMN_USER_TOKEN + " Text,"
                + UserColumns.COLUMN_ROLE + " Text,"
                + UserColumns.COLUMN_REG_WITH_SERVER + " Text );";
    }

    /**
     * siteId and site_name are plain text with no unique constraint; shift_start and shift_end are
     * null for sites saved without shift times.
     */
    static String getCreateSitesTableQry() {
        return "create table " + TABLE_SITES
                + "("
                + SiteColumns.COLUMN_ID + " integer primary key autoincrement,"
                + SiteColumns.COLUMN_SITE_ID + " Text,"
                + SiteColumns.COLUMN_SITE_NAME + " Text,"
                + SiteColumns.COLUMN_SHIFT_START + " Text,"
                + SiteColumns.COLUMN_SHIFT_END + " Text );";
    }

}
