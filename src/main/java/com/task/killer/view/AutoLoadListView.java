/*
 * A ListView that accepts only an AbstractAutoLoadAdapter and drives it from scroll events.
 * onScroll records the visible range. A touch scroll or fling clears the icon queue and cancels
 * loading, and returning to idle queues the visible rows, restarts loading and, at the bottom,
 * asks for more items. As the adapter's ListViewStateListener it adds or removes a loading or
 * retry footer, and the retry button re-enables and repeats load-more. Network state from the
 * adapter goes to an optional NetworkStateWatcher, and attaching to or detaching from the window
 * starts or stops icon loading.
 */
package com.task.killer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 
 * 通用的自动加载多个View的ListView。</p>
 * 
 * 例如：<br>
 * <br>
 * 1.自动加载图标和标签<br>
 * 2.下拉自动加载更多<br>
 * 3.点击重试按钮重新加载更多<br>
 * 
 */
public class AutoLoadListView extends ListView implements AbsListView.OnScrollListener,
		AdapterView.OnItemSelectedListener, ListViewStateListener {

	/**
	 * Range from the last onScroll call, reused by the idle, selection and retry handlers.
	 */
	private int mFitstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;
	private AbstractAutoLoadAdapter<?> mAdapter;
	private View mLoadingView;
	private View mRetryView;
	private NetworkStateWatcher mNetworkStateWatcher;

	public AutoLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoLoadListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOnScrollListener(this);
		setOnItemSelectedListener(this);
		setVerticalFadingEdgeEnabled(false);
		setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AbstractAutoLoadAdapter<?> adapter = mAdapter;
		if (adapter != null) {
			adapter.initLoadImageQueue(mFitstVisibleItem, mVisibleItemCount);
			adapter.startImageTaskQueue();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AbstractAutoLoadAdapter<?> adapter = mAdapter;
		if (adapter != null) {
			adapter.stopImageTaskQueue();
		}
	}

	public void setNetworkStateWatcher(NetworkStateWatcher watcher) {
		this.mNetworkStateWatcher = watcher;
	}

	/**
	 * The one-argument form does nothing, so footers are added only through the three-argument
	 * form used by showLoadingView and showRetryView.
	 */
	@Override
	public void addFooterView(View v) {
	}

	public void addLoadingView(int resId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without a parent, so layout parameters from the root of the layout file are not
		// applied.
		View loadingView = inflater.inflate(resId, null);
		addLoadingView(loadingView);
	}

	public void addRetryView(int resId, int retryViewResId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View retryView = inflater.inflate(resId, null);
		addRetryView(retryView, retryViewResId);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.mFitstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;
		this.mTotalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		AbstractAutoLoadAdapter<?> adapter = mAdapter;
		if (adapter != null) {
			switch (scrollState) {
			// Dropping the queue and cancelling while the list moves avoids loading icons for rows
			// that are only scrolled past.
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.clearImageTaskQueue();
				adapter.stopImageTaskQueue();
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				adapter.initLoadImageQueue(mFitstVisibleItem, mVisibleItemCount);
				adapter.startImageTaskQueue();
				if (isScrollToBottom()) {
					// loading more apps
					adapter.startLoadMore(mFitstVisibleItem, mVisibleItemCount,
							mTotalItemCount);
				}
				break;
			}
		}
	}

	private boolean isScrollToBottom() {
		// True when the last visible position reaches the list count; with first 5 and visible 5,
		// the list must hold exactly 10 rows.
		return (mFitstVisibleItem + mVisibleItemCount) == (getCount());
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter == null)
			throw new IllegalArgumentException("Adapter must not be null");
		if (!(adapter instanceof AbstractAutoLoadAdapter<?>)) {
			throw new IllegalArgumentException(
					"This adapter must be AutoLoadAdapter or the subclass of AutoLoadAdapter");
		}
		AbstractAutoLoadAdapter<?> a = (AbstractAutoLoadAdapter<?>) adapter;
		// Footers present when super.setAdapter runs make ListView wrap the adapter in one that
		// supports footers; both are removed straight after.
		showLoadingView();
		showRetryView();
		super.setAdapter(a);
		hideLoadingView();
		hideRetryView();
		a.setListViewStateListener(this);
		// No scroll has happened yet, so every item from position 0 is considered for loading, not
		// only the visible ones.
		a.initLoadImageQueue(0, adapter.getCount());
		a.startImageTaskQueue();
		mAdapter = a;
	}

	public void addLoadingView(View loadingView) {
		this.mLoadingView = loadingView;
	}

	public void addRetryView(View retryView, int retryBtnId) {
		if (retryView != null) {
			View retryBtn = retryView.findViewById(retryBtnId);
			if (retryBtn != null) {
				retryBtn.setOnClickListener(mRetryOnClickListener);
			}
		}
		this.mRetryView = retryView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int postion,
			long id) {
		AbstractAutoLoadAdapter<?> adapter = mAdapter;
		// Selecting the last row, as with a keypad or trackball, also requests another page.
		if (postion == getCount() - 1) {
			adapter.startLoadMore(mFitstVisibleItem, mVisibleItemCount,
					mTotalItemCount);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void hideLoadingView() {
		if (mLoadingView != null && getFooterViewsCount() > 0) {
			removeFooterView(mLoadingView);
		}
	}

	@Override
	public void showLoadingView() {
		// Adding only when no footer exists keeps at most one footer shown; selecting the last row
		// scrolls the new footer into view.
		if (mLoadingView != null && getFooterViewsCount() == 0) {
			addFooterView(mLoadingView, null, true);
			setSelection(getCount() - 1);
		}
	}

	@Override
	public void hideRetryView() {
		if (mRetryView != null && getFooterViewsCount() > 0) {
			removeFooterView(mRetryView);
		}
	}

	@Override
	public void showRetryView() {
		if (mRetryView != null && getFooterViewsCount() == 0) {
			addFooterView(mRetryView, null, true);
			setSelection(getCount() - 1);
		}
	}

	private final OnClickListener mRetryOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AbstractAutoLoadAdapter<?> adapter = mAdapter;
			if (adapter != null) {
				// A failed load had turned the flag off, so it must be set again or startLoadMore
				// would refuse to run.
				adapter.setHasMoreData(true);
				hideRetryView();
				adapter.startLoadMore(mFitstVisibleItem, mVisibleItemCount,
						mTotalItemCount);
			}
		}
	};

	@Override
	public void onNetworkStateChange(boolean connected) {
		if (mNetworkStateWatcher != null) {
			mNetworkStateWatcher.onNetworkStateChange(connected);
		}
	}

	public interface NetworkStateWatcher {

		void onNetworkStateChange(boolean state);
	}
}
