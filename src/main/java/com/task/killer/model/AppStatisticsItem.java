/*
 * Maps per-package kill statistics to and from rows of the app_statistics SQLite table.
 * createTable issues the schema. populateValues turns an item into ContentValues for insert or
 * update, and formatItem rebuilds an item from the current cursor row; both use the names in
 * Columns. getDefaultSortOrder gives the listing order, while increaseKillCount and
 * updateAvgMemoryUsed adjust an item in memory before it is written back.
 */
package com.task.killer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AppStatisticsItem {

    /**
     * Not assigned in this class; it stays null until set from outside.
     */
    public static Uri CONTENT_URI_APP_STATISTICS;

    public static final String TABLE_APP_STATISTICS = "app_statistics";

    /**
     * SQLite fills in id through AUTOINCREMENT, which is why populateValues leaves it out.
     */
    public static final String STATEMENT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_APP_STATISTICS + "("
            + Columns.ID      + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.PACKAGE_NAME    + " TEXT,"
            + Columns.KILL_COUNT    + " INTEGER,"
            + Columns.AVG_MEMORY_USED   + " LONG,"
            + Columns.LAST_KILL_DATE     + " LONG)";

    private long id;

    private String packageName;

    private int killCount;

    private long avgMemoryUsed;

    private long lastKillDate;

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(STATEMENT_CREATE_TABLE);
    }

    /**
     * A null item yields empty ContentValues rather than null.
     */
    public static ContentValues populateValues(AppStatisticsItem appStatisticsItem) {
        ContentValues initialValues = new ContentValues();
        if (appStatisticsItem != null){
            initialValues.put(Columns.PACKAGE_NAME, appStatisticsItem.getPackageName());
            initialValues.put(Columns.KILL_COUNT, appStatisticsItem.getKillCount());
            initialValues.put(Columns.AVG_MEMORY_USED, appStatisticsItem.getAvgMemoryUsed());
            initialValues.put(Columns.LAST_KILL_DATE, appStatisticsItem.getLastKillDate());
        }
        return initialValues;
    }

    /**
     * Reads the row the cursor currently points at without moving it, so the caller must position
     * the cursor first. Returns null for a null cursor.
     */
    public static AppStatisticsItem formatItem(Cursor cursor) {
        AppStatisticsItem appStatisticsItem = null;
        if(cursor != null){
            appStatisticsItem = new AppStatisticsItem();
            appStatisticsItem.setId(cursor.getInt(cursor.getColumnIndex(Columns.ID)));
            appStatisticsItem.setPackageName(cursor.getString(cursor.getColumnIndex(Columns.PACKAGE_NAME)));
            appStatisticsItem.setKillCount(cursor.getInt(cursor.getColumnIndex(Columns.KILL_COUNT)));
            appStatisticsItem.setAvgMemoryUsed(cursor.getLong(cursor.getColumnIndex(Columns.AVG_MEMORY_USED)));
            appStatisticsItem.setLastKillDate(cursor.getLong(cursor.getColumnIndex(Columns.LAST_KILL_DATE)));
        }
        return appStatisticsItem;
    }

    /**
     * Yields "kill_count DESC,avg_memory_used DESC,last_kill_date DESC". Most-killed packages come
     * first, ties go to the higher average memory, then to the latest kill.
     */
    public static String getDefaultSortOrder() {
        StringBuilder sortOrder = new StringBuilder();

        sortOrder.append(Columns.KILL_COUNT).append(" DESC,");
        sortOrder.append(Columns.AVG_MEMORY_USED).append(" DESC,");
        sortOrder.append(Columns.LAST_KILL_DATE).append(" DESC");

        return sortOrder.toString();
    }

    public class Columns {

        public static final String ID = "id";

        public static final String PACKAGE_NAME = "package_name";

        public static final String KILL_COUNT = "kill_count";

        public static final String AVG_MEMORY_USED = "avg_memory_used";

        public static final String LAST_KILL_DATE = "last_kill_date";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getKillCount() {
        return killCount;
    }

    public void setKillCount(int killCount) {
        this.killCount = killCount;
    }

    public void increaseKillCount() {
        this.killCount ++;
    }

    public long getAvgMemoryUsed() {
        return avgMemoryUsed;
    }

    public void setAvgMemoryUsed(long avgMemoryUsed) {
        this.avgMemoryUsed = avgMemoryUsed;
    }

    /**
     * Halves the sum of the stored value and the new sample, so recent samples weigh most. For
     * example, 100 then 50 gives 75, and 100 then 51 also gives 75 after integer truncation.
     * Starting from 0, a first sample of 80 yields 40.
     */
    public void updateAvgMemoryUsed(long memoryUsed) {
        this.avgMemoryUsed = (this.avgMemoryUsed + memoryUsed) / 2;
    }

    public long getLastKillDate() {
        return lastKillDate;
    }

    public void setLastKillDate(long lastKillTime) {
        this.lastKillDate = lastKillTime;
    }
}
