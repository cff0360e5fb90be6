/*
 * Defines the SQLite table of package names, with an auto-increment id and a text packageName
 * column, and creates it through createTable.
 */
package com.task.killer.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class UncheckItem {

	/**
	 * TABLE_UNCHECK_LIST is declared below, but as a compile-time constant it is already filled in
	 * here. IF NOT EXISTS lets createTable run against an existing database without failing.
	 */
	public static final String STATEMENT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + UncheckItem.TABLE_UNCHECK_LIST + "("
			+ Columns.UNCHECK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Columns.UNCHECK_PACKAGE_NAME + " TEXT"
			+ ")";

	public static final String TABLE_UNCHECK_LIST = "uncheck_list";

	public static Uri CONTENT_URI_UNCHECK_LIST;

	public class Columns {
		public static final String UNCHECK_ID = "id";
		public static final String UNCHECK_PACKAGE_NAME = "packageName";
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(STATEMENT_CREATE_TABLE);
	}

}
