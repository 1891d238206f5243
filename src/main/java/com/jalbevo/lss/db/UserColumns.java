package com.jalbevo.lss.db;

/**
 * Column names shared by the loginDetails and users tables. password and regId are in loginDetails
 * only.
 */
class UserColumns
{

	static final String COLUMN_ID = "id";
	static final String COLUMN_USER_ID = "userId";
	static final String COLUMN_FIRST_NAME = "first_name";
	static final String COLUMN_LAST_NAME = "last_name";
	static final String COLUMN_USER_NAME = "user_name";
	static final String COLUMN_USER_EMAIL = "email";
	static final String COLUMN_USER_PASSWORD = "password";
	static final String COLUMN_USER_PHONE_NO = "phone";
	static final String COLUMN_USER_TOKEN = "token";
	static final String COLUMN_FIRE_BASE_ID = "firebaseId";
	static final String COLUMN_REG_ID = "regId";
	static final String COLUMN_ROLE = "role";
	static final String COLUMN_STATE = "state";
	static final String COLUMN_REG_WITH_SERVER = "regWithWebServer";


}
