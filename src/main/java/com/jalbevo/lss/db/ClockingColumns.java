/*
 * Column names for the clocking table, used by ClockingDetails and Tables.
 */
package com.jalbevo.lss.db;

class ClockingColumns
{
	static final String COLUMN_ID = "id";
	static final String COLUMN_SCAN = "scan";
	static final String COLUMN_IMAGE = "image";
	static final String COLUMN_DATE = "date";
}
