// Stand-in for the maker's plugin center library (not served by any registry). The maker's plugin
// server is not to be had, so the list comes from the catalogue file plugins.txt next to this class.
package com.easy.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easy.platform.business.EasyPluginServiceListener;
import com.easy.platform.model.EasyPluginProxy;
import com.easy.platform.util.log.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Catalogue format: blank lines and lines starting with '#' are skipped; "newmark=true|false" sets
 * the new-mark switch; every other line is one plugin with four tab-separated fields: title,
 * summary, package name, market address.
 */
public class EasyPluginCenter {

	private static final String TAG = "EasyPluginCenter";
	private static final String CATALOGUE = "plugins.txt";
	private static final String NEWMARK_KEY = "newmark=";
	private static final String PREFERENCES = "easy_plugin_center";
	private static final String KEY_REPORTED_LIST = "reported_list";

	private static EasyPluginCenter sInstance;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<EasyPluginServiceListener> mListeners =
			new CopyOnWriteArrayList<EasyPluginServiceListener>();

	/** Rows of the last catalogue read: title, summary, package, market address. */
	private List<String[]> mEntries;
	private boolean mShowNewmark;

	private EasyPluginCenter(Context context) {
		mContext = context;
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new EasyPluginCenter(context.getApplicationContext());
		}
	}

	public static synchronized EasyPluginCenter getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("EasyPluginCenter.init(Context) has not been called");
		}
		return sInstance;
	}

	public void addEasyPluginServiceListener(EasyPluginServiceListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeEasyPluginServiceListener(EasyPluginServiceListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Reads the catalogue again and reports onUpdatePluginListCompleted on the main thread. Like
	 * the plugin server, it reports a good read only when the list differs from the one it last
	 * reported (kept in preferences, as the server's client keeps its copy); a failed read always.
	 */
	public void updatePluginListAsync() {
		final boolean success = readCatalogue();
		if (success && !storeIfChanged()) {
			return;
		}
		final ArrayList<EasyPluginProxy> list = success ? retrievePluginList() : null;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (EasyPluginServiceListener listener : mListeners) {
					listener.onUpdatePluginListCompleted(success, list);
				}
			}
		});
	}

	/** Reports onLoadPluginListStart, then onLoadPluginListCompleted, on the main thread. */
	public void retrievePluginListAsync() {
		final ArrayList<EasyPluginProxy> list = retrievePluginList();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (EasyPluginServiceListener listener : mListeners) {
					listener.onLoadPluginListStart();
				}
			}
		});
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (EasyPluginServiceListener listener : mListeners) {
					listener.onLoadPluginListCompleted(list != null, list);
				}
			}
		});
	}

	/** The catalogue's plugins, read on first use; null when the catalogue cannot be read. */
	public synchronized ArrayList<EasyPluginProxy> retrievePluginList() {
		if (mEntries == null && !readCatalogue()) {
			return null;
		}
		ArrayList<EasyPluginProxy> list = new ArrayList<EasyPluginProxy>();
		for (String[] entry : mEntries) {
			list.add(new EasyPluginProxy(mContext, entry[0], entry[1], entry[2], entry[3]));
		}
		return list;
	}

	/** The catalogue's newmark switch; false when the catalogue cannot be read. */
	public synchronized boolean isEnableShowNewmark() {
		if (mEntries == null) {
			readCatalogue();
		}
		return mShowNewmark;
	}

	/** Stores the cached entries as the last reported list; false if they equal it already. */
	private synchronized boolean storeIfChanged() {
		StringBuilder text = new StringBuilder();
		for (String[] entry : mEntries) {
			text.append(TextUtils.join("\t", entry)).append('\n');
		}
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (text.toString().equals(preferences.getString(KEY_REPORTED_LIST, null))) {
			return false;
		}
		preferences.edit().putString(KEY_REPORTED_LIST, text.toString()).commit();
		return true;
	}

	/** Replaces the cached entries and switch with a fresh read; false if the read failed. */
	private synchronized boolean readCatalogue() {
		InputStream in = EasyPluginCenter.class.getResourceAsStream(CATALOGUE);
		if (in == null) {
			LogHelper.i(TAG, "catalogue " + CATALOGUE + " not found on the class path");
			return false;
		}
		List<String[]> entries = new ArrayList<String[]>();
		boolean showNewmark = false;
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("#")) {
					continue;
				}
				if (trimmed.startsWith(NEWMARK_KEY)) {
					showNewmark = Boolean.parseBoolean(
							trimmed.substring(NEWMARK_KEY.length()).trim());
					continue;
				}
				String[] fields = line.split("\t");
				if (fields.length != 4) {
					LogHelper.i(TAG, "skipping catalogue line: " + line);
					continue;
				}
				for (int i = 0; i < fields.length; i++) {
					fields[i] = fields[i].trim();
				}
				entries.add(fields);
			}
		} catch (IOException e) {
			LogHelper.i(TAG, "cannot read catalogue: " + e);
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
				// nothing left to do with a stream that fails to close
			}
		}
		mEntries = entries;
		mShowNewmark = showNewmark;
		LogHelper.d(TAG, "catalogue read: " + entries.size() + " plugins, newmark=" + showNewmark);
		return true;
	}
}
