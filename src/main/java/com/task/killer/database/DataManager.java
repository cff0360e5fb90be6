/*
 * Reads and writes the task killer's records through the app's ContentResolver. It covers four
 * stores: an uncheck list and an ignore list, both keyed by a "packageName" column, and per-app
 * and per-kill statistics, whose rows are turned into and out of ContentValues by
 * AppStatisticsItem and KillStatisticsItem. Callers get the one shared instance from getInstance,
 * and each method issues a single provider call, apart from buildRecommendIgnoreList. Most methods
 * catch exceptions and return an empty list, null or 0, while some uncheck and ignore methods let
 * provider exceptions reach the caller.
 */
package com.task.killer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.utils.LogHelper;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.IgnoreItem;
import com.task.killer.model.KillReason;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.model.UncheckItem;

import java.util.ArrayList;
import java.util.List;

public class DataManager {

    private final String TAG = DataManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DataManager sInstance;

    /**
     * Taken from the context passed on the first getInstance call, so every later caller shares
     * this resolver.
     */
    private final ContentResolver mResolver;

    private DataManager(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Later calls ignore their context argument and return the instance built on the first call.
     */
    public static DataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataManager(context);
        }
        return sInstance;
    }

    /**
     * Returns an empty list when the query yields no cursor or throws; if reading fails partway,
     * the rows read so far are returned.
     */
    public List<String> getUncheckList() {
        List<String> list = new ArrayList<String>();
        try {
            Cursor cursor = mResolver.query(UncheckItem.CONTENT_URI_UNCHECK_LIST, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndex("packageName")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Unlike most methods here, it does not catch exceptions from the provider, so they reach the
     * caller.
     */
    public void deleteUncheckList(String pkgName) {

        mResolver.delete(UncheckItem.CONTENT_URI_UNCHECK_LIST, "packageName=?", new String[]{pkgName});

    }

    /**
     * Catches only IllegalArgumentException, which ContentResolver.insert throws for an unknown
     * URI; any other exception propagates.
     */
    public void addUnCheckList(String pkgName) {
        ContentValues values = new ContentValues();
        values.put("packageName", pkgName);
        try {
            mResolver.insert(UncheckItem.CONTENT_URI_UNCHECK_LIST, values);
        } catch (IllegalArgumentException e) {
            LogHelper.e(TAG, "IllegalArgumentException for Unknown URL...ERROR");
        }

    }

    /**
     * True as soon as one row matches, so duplicate rows for a package make no difference; the
     * finally block closes the cursor on both return paths.
     */
    public boolean isPackageUncheck(String packageName) {
        Cursor cursor = mResolver.query(UncheckItem.CONTENT_URI_UNCHECK_LIST, null, "packageName=?", new String[]{packageName}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Same pattern as isPackageUncheck but against the ignore list; query exceptions are not
     * caught here.
     */
    public boolean isPackageIgnored(String packageName) {
        Cursor cursor = mResolver.query(IgnoreItem.CONTENT_URI_IGNORE_LIST, null, "packageName=?", new String[]{packageName}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Has no try block, so a failing query propagates to the caller rather than yielding an empty
     * list.
     */
    public List<String> getIgnoreList() {
        List<String> list = new ArrayList<String>();
        Cursor cursor = mResolver.query(IgnoreItem.CONTENT_URI_IGNORE_LIST, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String pkgName = cursor.getString(cursor.getColumnIndex("packageName"));
                list.add(pkgName);
            }
            cursor.close();
        }
        return list;
    }


    /**
     * A null selection makes the provider delete every row in the ignore list.
     */
    public void clearIgnoreList() {
        mResolver.delete(IgnoreItem.CONTENT_URI_IGNORE_LIST, null, null);
    }

    /**
     * Inserts without checking for an existing row; buildRecommendIgnoreList checks
     * isPackageIgnored first to avoid duplicates.
     */
    public void addIgnorePackage(String packageName) {
        try {
            ContentValues values = new ContentValues();
            values.put("packageName", packageName);
            mResolver.insert(IgnoreItem.CONTENT_URI_IGNORE_LIST, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteIgnorePackage(String packageName) {
        try {
            mResolver.delete(IgnoreItem.CONTENT_URI_IGNORE_LIST, "packageName=?", new String[]{packageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null items are skipped without notice; the row content comes from
     * AppStatisticsItem.populateValues.
     */
    public void addAppStatisticsItem(AppStatisticsItem statisticsItem) {
        if (statisticsItem != null) {
            try {
                mResolver.insert(AppStatisticsItem.CONTENT_URI_APP_STATISTICS, AppStatisticsItem.populateValues(statisticsItem));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by package name rather than id, so every statistics row for that package is removed.
     */
    public void deleteAppStatisticsItem(AppStatisticsItem statisticsItem) {
        if (statisticsItem != null) {
            deleteAppStatisticsItemByPackageName(statisticsItem.getPackageName());
        }
    }

    /**
     * Note that the statistics table uses the column "package_name", not the "packageName" used by
     * the uncheck and ignore lists; empty or null names are skipped.
     */
    public void deleteAppStatisticsItemByPackageName(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            try {
                mResolver.delete(AppStatisticsItem.CONTENT_URI_APP_STATISTICS, "package_name=?", new String[]{pkgName});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches on the item's id, so the item must carry the id of an existing row or nothing is
     * updated.
     */
    public void updateAppStatisticsItem(AppStatisticsItem statisticsItem) {
        if (statisticsItem != null) {
            try {
                mResolver.update(AppStatisticsItem.CONTENT_URI_APP_STATISTICS, AppStatisticsItem.populateValues(statisticsItem), "id=?", new String[]{String.valueOf(statisticsItem.getId())});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows that formatItem turns into null are dropped, so the result can be shorter than the
     * cursor.
     */
    public List<AppStatisticsItem> queryAllAppStatisticsItem() {
        List<AppStatisticsItem> statisticsItemList = new ArrayList<AppStatisticsItem>();
        try {
            Cursor cursor = mResolver.query(AppStatisticsItem.CONTENT_URI_APP_STATISTICS, null, null, null, AppStatisticsItem.getDefaultSortOrder());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AppStatisticsItem statisticsItem = AppStatisticsItem.formatItem(cursor);
                    if (statisticsItem != null) {
                        statisticsItemList.add(statisticsItem);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statisticsItemList;
    }

    /**
     * The argument is a window length, not a timestamp: with now at 1,000,000,000 ms and time
     * 86,400,000, the threshold is 913,600,000, and only rows whose last_kill_date is strictly
     * greater are returned.
     */
    public List<AppStatisticsItem> queryLatestAppStatisticsItems(long time) {
        List<AppStatisticsItem> statisticsItemList = new ArrayList<AppStatisticsItem>();
        try {
            Cursor cursor = mResolver.query(
                    AppStatisticsItem.CONTENT_URI_APP_STATISTICS,
                    null,
                    "last_kill_date > ?",
                    new String[]{String.valueOf((System.currentTimeMillis() - time))},
                    AppStatisticsItem.getDefaultSortOrder());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AppStatisticsItem statisticsItem = AppStatisticsItem.formatItem(cursor);
                    if (statisticsItem != null) {
                        statisticsItemList.add(statisticsItem);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statisticsItemList;
    }

    /**
     * Reads only the first matching row; returns null for an empty name, no match, or a failed
     * query.
     */
    public AppStatisticsItem queryAppStatisticsItem(String pkgName) {
        AppStatisticsItem statisticsItem = null;
        try {
            if (!TextUtils.isEmpty(pkgName)) {
                Cursor cursor = mResolver.query(AppStatisticsItem.CONTENT_URI_APP_STATISTICS, null, "package_name=?", new String[]{pkgName}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        statisticsItem = AppStatisticsItem.formatItem(cursor);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statisticsItem;
    }

    /**
     * Null items are ignored and insert failures are only printed.
     */
    public void addKillStatisticsItem(KillStatisticsItem statisticsItem) {
        if (statisticsItem != null) {
            try {
                mResolver.insert(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, KillStatisticsItem.populateValues(statisticsItem));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the single row whose id equals the item's id.
     */
    public void deleteKillStatisticsItem(KillStatisticsItem statisticsItem) {
        if (statisticsItem != null) {
            try {
                mResolver.delete(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, "id=?", new String[]{String.valueOf(statisticsItem.getId())});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like updateAppStatisticsItem, it rewrites the row whose id matches the item's id with its
     * freshly populated values.
     */
    public void updateKillStatisticsItem(KillStatisticsItem statisticsItem) {
        if (statisticsItem != null) {
            try {
                mResolver.update(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, KillStatisticsItem.populateValues(statisticsItem), "id=?", new String[]{String.valueOf(statisticsItem.getId())});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<KillStatisticsItem> queryAllKillStatisticsItems() {
        List<KillStatisticsItem> statisticsItemList = new ArrayList<KillStatisticsItem>();
        try {
            Cursor cursor = mResolver.query(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, null, null, null, KillStatisticsItem.getDefaultSortOrder());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    KillStatisticsItem statisticsItem = KillStatisticsItem.formatItem(cursor);
                    if (statisticsItem != null) {
                        statisticsItemList.add(statisticsItem);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statisticsItemList;
    }

    /**
     * Same window rule as queryLatestAppStatisticsItems, applied to kill_date.
     */
    public List<KillStatisticsItem> queryLastKillStatisticsItems(long time) {
        List<KillStatisticsItem> statisticsItemList = new ArrayList<KillStatisticsItem>();
        try {
            // Reuses the parameter to hold the cutoff timestamp, now minus the window length.
            time = System.currentTimeMillis() - time;
            Cursor cursor = mResolver.query(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, null, "kill_date > ?", new String[]{String.valueOf(time)}, KillStatisticsItem.getDefaultSortOrder());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    KillStatisticsItem statisticsItem = KillStatisticsItem.formatItem(cursor);
                    if (statisticsItem != null) {
                        statisticsItemList.add(statisticsItem);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statisticsItemList;
    }

    /**
     * Counts kills from user clicks inside the window; the count comes from cursor.getCount, so no
     * rows are parsed.
     */
    public int queryManualKillItemCount(long time) {
        int count = 0;
        try {
            time = System.currentTimeMillis() - time;
            // The reason column is matched against the enum constant's name, so rows must have
            // stored that exact string.
            Cursor cursor = mResolver.query(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, null, "kill_date > ? AND reason = ?", new String[]{String.valueOf(time), KillReason.REASON_CONTENT_USR_CLICK.name()}, KillStatisticsItem.getDefaultSortOrder());
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns 0 when no user-click kill exists or the query fails, so callers cannot tell those
     * cases from a real date of 0.
     */
    public long queryFirstManualKillDate() {
        long time = 0;
        try {
            // Ascending order on kill_date puts the earliest matching kill first, so only
            // moveToFirst is needed.
            Cursor cursor = mResolver.query(KillStatisticsItem.CONTENT_URI_KILL_STATISTICS, null, "reason = ?", new String[]{KillReason.REASON_CONTENT_USR_CLICK.toString()}, "kill_date ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    KillStatisticsItem statisticsItem = KillStatisticsItem.formatItem(cursor);
                    time = statisticsItem.getKillDate();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Rebuilds the ignore list from scratch: it clears it, calls SystemManager.ignoreSystemApp,
     * then adds each package from ConfigureManager.IGNORE_LIST that is installed on the device.
     */
    public static void buildRecommendIgnoreList(Context context) {
        DataManager dataManager = DataManager.getInstance(context);
        // Clearing first means packages the user added by hand are lost on every rebuild.
        dataManager.clearIgnoreList();

        SystemManager.ignoreSystemApp(context);

        PackageManager pm = context.getPackageManager();
        String[] list = ConfigureManager.IGNORE_LIST;
        for (int i = 0; i < list.length; i++) {
            try {
                // Used only as an installed check: getPackageInfo throws NameNotFoundException for
                // a missing package, which skips the insert for that entry while the loop
                // continues.
                pm.getPackageInfo(list[i], 0);
                // Skips packages already present at this point, so each package ends up with one
                // row even if it is already in the list when the loop reaches it.
                if (!dataManager.isPackageIgnored(list[i])) {
                    dataManager.addIgnorePackage(list[i]);
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
