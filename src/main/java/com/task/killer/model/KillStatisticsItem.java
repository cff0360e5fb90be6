/*
 * Maps each kill event (its reason, app count, memory released and time) to and from rows of the
 * kill_statistics SQLite table. populateValues writes the reason as the enum constant's name, and
 * formatItem turns it back with KillReason.valueOf, so stored text and enum names must match.
 * getDefaultSortOrder lists the newest events first.
 */
package com.task.killer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class KillStatisticsItem {

    /**
     * Not assigned in this class; it stays null until set from outside.
     */
    public static Uri CONTENT_URI_KILL_STATISTICS;

    public static final String TABLE_KILL_STATISTICS = "kill_statistics";

    /**
     * The reason column is TEXT holding a KillReason constant name, for example
     * "REASON_CONTENT_MEM_LIMIT".
     */
    public static final String STATEMENT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_KILL_STATISTICS + "("
            + Columns.ID      + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.REASON    + " TEXT,"
            + Columns.APP_COUNT    + " INTEGER,"
            + Columns.MEMORY_RELEASED   + " LONG,"
            + Columns.KILL_DATE     + " LONG)";

    private long id;

    private long killDate;

    /**
     * Defaults to REASON_CONTENT_NONE, so a newly built item already has a reason name to store.
     */
    private KillReason killReason = KillReason.REASON_CONTENT_NONE;

    private int appCount;

    private long memoryReleased;

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(STATEMENT_CREATE_TABLE);
    }

    /**
     * Leaves id out so SQLite assigns it; a null item gives empty ContentValues.
     */
    public static ContentValues populateValues(KillStatisticsItem item) {
        ContentValues initialValues = new ContentValues();
        if (item != null) {
            initialValues.put(Columns.REASON, item.getKillReason().name());
            initialValues.put(Columns.APP_COUNT, item.getAppCount());
            initialValues.put(Columns.MEMORY_RELEASED, item.getMemoryReleased());
            initialValues.put(Columns.KILL_DATE, item.getKillDate());
        }
        return initialValues;
    }

    /**
     * Reads the cursor's current row without moving it; returns null for a null cursor.
     */
    public static KillStatisticsItem formatItem(Cursor cursor) {
        KillStatisticsItem killItem = null;
        if (cursor != null) {
            killItem = new KillStatisticsItem();
            killItem.setId(cursor.getLong(cursor.getColumnIndex(Columns.ID)));
            String reason = cursor.getString(cursor.getColumnIndex(Columns.REASON));
            // A null or empty reason column maps to REASON_CONTENT_NONE. Text that matches no
            // constant makes valueOf throw IllegalArgumentException.
            if (!TextUtils.isEmpty(reason)) {
                killItem.setKillReason(KillReason.valueOf(reason));
            } else {
                killItem.setKillReason(KillReason.REASON_CONTENT_NONE);
            }
            killItem.setAppCount(cursor.getInt(cursor.getColumnIndex(Columns.APP_COUNT)));
            killItem.setMemoryReleased(cursor.getLong(cursor.getColumnIndex(Columns.MEMORY_RELEASED)));
            killItem.setKillDate(cursor.getLong(cursor.getColumnIndex(Columns.KILL_DATE)));
        }
        return killItem;
    }

    /**
     * Gives "kill_date DESC", so the newest kill comes first.
     */
    public static String getDefaultSortOrder() {
        StringBuilder sortOrder = new StringBuilder();

        sortOrder.append(Columns.KILL_DATE).append(" DESC");

        return sortOrder.toString();
    }


    public class Columns {

        public static final String ID = "id";

        public static final String REASON = "reason";

        public static final String APP_COUNT = "app_count";

        public static final String MEMORY_RELEASED = "memory_released";

        public static final String KILL_DATE = "kill_date";

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getKillDate() {
        return killDate;
    }

    public void setKillDate(long killDate) {
        this.killDate = killDate;
    }

    public int getAppCount() {
        return appCount;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }

    public long getMemoryReleased() {
        return memoryReleased;
    }

    public void setMemoryReleased(long memoryReleased) {
        this.memoryReleased = memoryReleased;
    }

    public KillReason getKillReason() {
        return killReason;
    }

    public void setKillReason(KillReason killReason) {
        this.killReason = killReason;
    }
}
