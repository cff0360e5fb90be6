/*
 * An ArrayAdapter base that loads item icons on a background thread and appends further pages of
 * items on request. initLoadImageQueue puts uncached items into a concurrent queue.
 * startImageTaskQueue runs a LoadImageTask that drains the queue through the subclass's loadIcon
 * and refreshes the list after each item. startLoadMore runs one LoadMoreTask at a time, which
 * fetches a page through loadMoreItem, appends it and judges from its size whether more remains.
 * Loading, retry and network-state events go to an optional ListViewStateListener, and pushAppInfo
 * fills per-package icon and name caches that subclasses can read back.
 */
package com.task.killer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.google.utils.LogHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 抽象的自动加载图标和标签的适配器 </p> 拥有加载列表图标、流量加载标签以及下拉更多的功能
 */
public abstract class AbstractAutoLoadAdapter<T> extends ArrayAdapter<T> {

	private final static String TAG = AbstractAutoLoadAdapter.class
			.getSimpleName();
	/**
	 * Static and not final, so setAppCountPerPage changes the page size for every adapter
	 * instance, not only this one.
	 */
	public static int APP_COUNT_PER_PAGE = 10;
	/**
	 * Concurrent because the UI thread adds to and clears it while LoadImageTask polls it on a
	 * background thread; duplicates are allowed.
	 */
	private final Queue<T> mLoadImageTaskQueue = new ConcurrentLinkedQueue<T>();
	private LoadImageTask mLoadImageTask;
	/**
	 * Non-null only while a load-more task is pending; its callbacks reset it, and startLoadMore
	 * refuses to start another while it is set.
	 */
	private LoadMoreTask mLoadMoreTask;
	private boolean mIsLoadingMore;
	private boolean mHasMoreData = true;
	private ListViewStateListener mListViewStateListener;
	/**
	 * Soft references let the garbage collector reclaim icons under memory pressure, after which
	 * loadCachedIcon returns null just as for an uncached package.
	 */
	private final HashMap<String, SoftReference<Drawable>> mIconCache = new HashMap<String, SoftReference<Drawable>>();
	private final HashMap<String, CharSequence> mAppNameCache = new HashMap<String, CharSequence>();

	public AbstractAutoLoadAdapter(Context context, List<T> objects) {
		super(context, 0, objects);
		// A first page shorter than a full page means there is nothing more to fetch; with page
		// size 10 and 7 initial items, load-more is off from the start.
		if (objects.size() < getAppCountPerPage()) {
			setHasMoreData(false);
		}
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.mHasMoreData = hasMoreData;
	}

	/**
	 * The position arguments are ignored here and only the flag is returned; subclasses can
	 * override to decide from the scroll position.
	 */
	public boolean hasMoreData(int fistVisibleItem, int visibleItemCount,
			int totalItemCount) {
		return mHasMoreData;
	}

	public void setListViewStateListener(ListViewStateListener l) {
		this.mListViewStateListener = l;
	}

	public int getAppCountPerPage() {
		return APP_COUNT_PER_PAGE;
	}

	public void setAppCountPerPage(int appCountPerPage) {
		APP_COUNT_PER_PAGE = appCountPerPage;
	}

	public Drawable loadCachedIcon(String packageName) {
		SoftReference<Drawable> sr = null;
		Drawable drawable = null;
		sr = mIconCache.get(packageName);
		if (sr != null) {
			drawable = sr.get();
		}
		return drawable;
	}

	public CharSequence loadCachedAppName(String packageName) {
		return mAppNameCache.get(packageName);
	}

	public void pushAppInfo(String packageName, Drawable icon,
			CharSequence appName) {
		mIconCache.put(packageName, new SoftReference<Drawable>(icon));
		mAppNameCache.put(packageName, appName);
	}

	/**
	 * A new task is built on each call because an AsyncTask instance can execute only once.
	 */
	public void startImageTaskQueue() {
		mLoadImageTask = new LoadImageTask();
		mLoadImageTask.execute(mLoadImageTaskQueue);
	}

	private void showLoadingView() {
		if (mListViewStateListener != null) {
			mListViewStateListener.showLoadingView();
		}
	}

	private void hideLoadingView() {
		if (mListViewStateListener != null) {
			mListViewStateListener.hideLoadingView();
		}
	}

	private void showRetryView() {
		if (mListViewStateListener != null) {
			mListViewStateListener.showRetryView();
		}
	}

	private void notifyNetworkStateChange(boolean networkState) {
		if (mListViewStateListener != null) {
			mListViewStateListener.onNetworkStateChange(networkState);
		}
	}

	// ----------------------------Utils method ----------------------
	private void refreshAdapter() {
		notifyDataSetChanged();
	}

	/**
	 * Only positions that exist are queued; with first 8, visible 5 and 10 items, positions 8 and
	 * 9 are checked and 10 to 12 are skipped.
	 */
	public void initLoadImageQueue(int fistVisibleItem, int visibleItemCount) {
		int totalCount = getCount();
		T task = null;
		for (int i = fistVisibleItem; i < fistVisibleItem + visibleItemCount; i++) {
			if (i < totalCount) {
				task = getItem(i);
				if (!isItemCached(task)) {
					enqueTask(task);
				}
			}
		}
	}

	public void startLoadMore(int fistVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Three guards together keep a second page request from starting while one is pending or
		// after the end of data was reached.
		if (!mIsLoadingMore && hasMoreData(fistVisibleItem, visibleItemCount,
				totalItemCount) && mLoadMoreTask == null) {
			mLoadMoreTask = new LoadMoreTask(fistVisibleItem, visibleItemCount,
					totalItemCount);
			mLoadMoreTask.execute();
		}
	}

	public void enqueTask(T t) {
		mLoadImageTaskQueue.add(t);
	}

	public void clearImageTaskQueue() {
		mLoadImageTaskQueue.clear();
	}

	private void mergeListData(List<T> more) {
		if (more != null) {
			int size = more.size();
			for (int i = 0; i < size; i++) {
				add(more.get(i));
			}
		}
	}

	public boolean isLoadingMore() {
		return mIsLoadingMore;
	}

	// --------------------Abstract method-----------------------

	public abstract boolean isItemCached(T t);

	public abstract boolean loadIcon(T t);

	public abstract List<T> loadMoreItem(int fistVisibleItem,
			int visibleItemCount, int totalItemCount);

	// ---------------------Async task------------------------------
	private class LoadMoreTask extends AsyncTask<Void, Void, List<T>> {

		private final int mFitstVisibleItem;
		private final int mVisibleItemCount;
		private final int mTotalItemCount;

		public LoadMoreTask(int fistVisibleItem, int visibleItemCount,
				int totalItemCount) {
			this.mFitstVisibleItem = fistVisibleItem;
			this.mVisibleItemCount = visibleItemCount;
			this.mTotalItemCount = totalItemCount;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before the background work, so the flag is
			// already set for any scroll event that follows.
			mIsLoadingMore = true;
			showLoadingView();
		}

		@Override
		protected List<T> doInBackground(Void... params) {
			// Runs off the UI thread, so loadMoreItem must not touch views; returning null is
			// treated as a failed load.
			return loadMoreItem(mFitstVisibleItem,
					mVisibleItemCount, mTotalItemCount);
		}

		@Override
		protected void onCancelled() {
			// Clearing both fields lets a later startLoadMore run again after cancellation.
			mIsLoadingMore = false;
			mLoadMoreTask = null;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<T> more) {
			hideLoadingView();
			mergeListData(more);
			refreshAdapter();
			// A null page counts as a failure: the retry footer appears, connectivity is reported,
			// and automatic loading stays off until the retry button sets the flag back.
			if (more == null) {
				LogHelper.d(TAG, "*****more list is null******");
				// 判断当前是否连接网络
				final boolean networkState = isNetworkAvailable(getContext());
				showRetryView();
				notifyNetworkStateChange(networkState);
				setHasMoreData(false);
			} else if (more.size() < getAppCountPerPage()) {
				LogHelper.d(TAG, "*****more list size less than 10******");
				setHasMoreData(false);
			} else {
				setHasMoreData(true);
			}
			// Reset only after the merge, so no new request can start before the new items are in
			// the adapter.
			mIsLoadingMore = false;
			mLoadMoreTask = null;
		}
	}

	private class LoadImageTask extends AsyncTask<Queue<T>, T, Void> {

		@Override
		protected Void doInBackground(Queue<T>... params) {
			Queue<T> queue = params[0];
			if (queue != null) {
				T t = null;
				try {
					// This polls the shared queue field on the background thread; it is a concurrent
					// queue, as the UI thread may add to or clear it meanwhile. Cancelling with
					// cancel(false) stops the loop between items, never in the middle of a
					// loadIcon call.
					while (!isCancelled() && (t = queue.poll()) != null) {
						// The boolean result of loadIcon is ignored; publishProgress schedules
						// onProgressUpdate on the UI thread for each item.
						loadIcon(t);
						publishProgress(t);
					}
				} catch (Exception e) {
					// Any exception ends the drain loop; items still in the queue stay there until
					// the next start.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mLoadImageTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			mLoadImageTask = null;
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(T... values) {
			refreshAdapter();
			super.onProgressUpdate(values);
		}

	}

	public void stopImageTaskQueue() {
		if (mLoadImageTask != null) {
			// Pending items are left in the queue; clearImageTaskQueue has to be called separately
			// to drop them.
			mLoadImageTask.cancel(false);
		}
	}

	/**
	 * True if any reported network is connected; the loop keeps going after a match, which does
	 * not change the result.
	 */
	public boolean isNetworkAvailable(Context ctx) {
		final ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean available = false;
		if (cm != null) {
			NetworkInfo[] netinfo = cm.getAllNetworkInfo();
			if (netinfo != null) {
				for (int i = 0; i < netinfo.length; i++) {
					if (netinfo[i].isConnected()) {
						available = true;
					}
				}
			}
		}
		return available;
	}
}
