package com.task.killer.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class IgnoreItem {

    /**
     * Not assigned in this class; it stays null until set from outside.
     */
    public static Uri CONTENT_URI_IGNORE_LIST;

    public static final String TABLE_IGNORE_LIST = "ignore_list";

    public static final String STATEMENT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_IGNORE_LIST + "("
            + Columns.IGNORE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.IGNORE_PACKAGE_NAME + " TEXT)";

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(STATEMENT_CREATE_TABLE);
    }

    public class Columns {

        public static final String IGNORE_ID = "id";

        public static final String IGNORE_PACKAGE_NAME = "packageName";

    }

}
