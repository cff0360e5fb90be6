/*
 * Keeps four tables in one SQLite database and serves them through the ContentProvider calls,
 * choosing the table from the last segment of the URI. init must run first: it reads this
 * provider's authority from the manifest and writes each model's static content URI from it, so
 * callers build URIs that route back here. Each query, insert, update and delete opens the
 * database through the helper, which creates all four tables the first time the file is made.
 */
package com.task.killer.database;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.IgnoreItem;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.model.UncheckItem;

/**
 * The provider behind DataManager: one SQLite table for each of the four models, named by the
 * URI's path.
 */
public class DataProvider extends ContentProvider {
	private static final String DATABASE_NAME = "task_killer.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper mHelper;

	/**
	 * Points the models' content URIs at the authority the manifest declares for this provider.
	 */
	public static void init(Context context) {
		String authority;
		// Throws IllegalStateException when the package manager has no entry for this provider,
		// since no valid URI could then be built.
		try {
			authority = context.getPackageManager().getProviderInfo(
					new ComponentName(context, DataProvider.class), 0).authority;
		} catch (Exception e) {
			throw new IllegalStateException("DataProvider is not declared in the manifest", e);
		}
		Uri base = Uri.parse("content://" + authority);
		IgnoreItem.CONTENT_URI_IGNORE_LIST = Uri.withAppendedPath(base, IgnoreItem.TABLE_IGNORE_LIST);
		UncheckItem.CONTENT_URI_UNCHECK_LIST = Uri.withAppendedPath(base, UncheckItem.TABLE_UNCHECK_LIST);
		AppStatisticsItem.CONTENT_URI_APP_STATISTICS = Uri.withAppendedPath(base, AppStatisticsItem.TABLE_APP_STATISTICS);
		KillStatisticsItem.CONTENT_URI_KILL_STATISTICS = Uri.withAppendedPath(base, KillStatisticsItem.TABLE_KILL_STATISTICS);
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				IgnoreItem.createTable(db);
				UncheckItem.createTable(db);
				AppStatisticsItem.createTable(db);
				KillStatisticsItem.createTable(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Only the last segment is checked, so a URI with a row id appended, such as the one insert
	 * returns, names the id rather than a table and is rejected with IllegalArgumentException.
	 */
	private static String table(Uri uri) {
		String table = uri.getLastPathSegment();
		if (IgnoreItem.TABLE_IGNORE_LIST.equals(table) || UncheckItem.TABLE_UNCHECK_LIST.equals(table)
				|| AppStatisticsItem.TABLE_APP_STATISTICS.equals(table)
				|| KillStatisticsItem.TABLE_KILL_STATISTICS.equals(table)) {
			return table;
		}
		throw new IllegalArgumentException("Unknown URL " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise the new
		// row id is appended to the table URI.
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
