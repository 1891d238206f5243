/*
 * Column names of the sites table; site_name is also a column of loginDetails.
 */
package com.jalbevo.lss.db;

class SiteColumns
{

	static final String COLUMN_ID = "id";
	static final String COLUMN_SITE_ID = "siteId";
	static final String COLUMN_SITE_NAME = "site_name";
	static final String COLUMN_SHIFT_START = "shift_start";
	static final String COLUMN_SHIFT_END = "shift_end";
}
