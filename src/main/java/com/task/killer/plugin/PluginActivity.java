/*
 * Shows the plugins supplied by the plugin center and runs a plugin's click action when its row is
 * tapped. onCreate registers a listener and then starts both an update and a retrieval of the
 * list. Each list callback replaces mToolsList and rebuilds the adapter, either directly or
 * through mPluginHander, while finished icon downloads only redraw the current adapter. A null
 * list shows the network error image instead of rows. The listener is removed in onDestroy, so the
 * activity stops hearing from the center once it is gone.
 */
package com.task.killer.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.easy.platform.EasyPluginCenter;
import com.easy.platform.business.EasyPluginServiceListener;
import com.easy.platform.model.EasyPluginProxy;
import com.taldatec.task.killer.R;
import com.task.killer.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PluginActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private final static String TAG = PluginActivity.class.getSimpleName();

	private ListView mListView;

	/**
	 * 网络异常情况下,显示的图片
	 */
	private ImageView mNetWorkErrorIcon;

	private List<EasyPluginProxy> mToolsList = new ArrayList<EasyPluginProxy>();
	private PluginAdapter mToolsAdapter;
	private EasyPluginCenter mCenter;

	private final PluginListener mPluginListener = new PluginListener();

	private final int MSG_REFRESH_LIST = 1;
	private final int MSG_REFRESH_LIST_ICON = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_tools_layout);

		mCenter = EasyPluginCenter.getInstance();
		// The listener is registered before the async calls start so that their completions reach
		// this activity.
		mCenter.addEasyPluginServiceListener(mPluginListener);
		mCenter.updatePluginListAsync();
		mCenter.retrievePluginListAsync();
		
		mListView = (ListView) findViewById(R.id.list_view_tools);
		mListView.setOnItemClickListener(this);
		
		mNetWorkErrorIcon = (ImageView) findViewById(R.id.network_error);
	}

	@Override
	public void onMemoryRefresh() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the list the current adapter was built from, which a callback may
		// have replaced in mToolsList before the refresh runs.
		EasyPluginProxy toolItem = (EasyPluginProxy) parent.getItemAtPosition(position);
		toolItem.clickPlugin();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void refreshListView() {
		if (mToolsList == null) {
			Log.d(TAG, "list is null");
			mNetWorkErrorIcon.setVisibility(View.VISIBLE);
		} else {
			mNetWorkErrorIcon.setVisibility(View.GONE);
			Log.d(TAG, "list is not null, refresh LiveView");
			// A new adapter is built each time because the callbacks swap in a whole new list
			// object, and an adapter bound to the old list would keep showing its rows.
			mToolsAdapter = new PluginAdapter(PluginActivity.this, mToolsList);
			mListView.setAdapter(mToolsAdapter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCenter.removeEasyPluginServiceListener(mPluginListener);
	}

	/**
	 * Bound to the Looper of the thread that constructs the activity, the main thread, so
	 * refreshes posted here touch the list view on that thread.
	 */
	private final Handler mPluginHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				refreshListView();
				break;
			case MSG_REFRESH_LIST_ICON:
				// Icons can finish before any list has arrived, and then there is no adapter to
				// redraw yet.
				if(mToolsAdapter != null){
					mToolsAdapter.notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 插件列表加载、更新与图标下载的回调
	 *
	 */
	private class PluginListener implements EasyPluginServiceListener {

		@Override
		public void onLoadPluginListStart() {
		}

		@Override
		public void onLoadPluginListCompleted(boolean success,
				ArrayList<EasyPluginProxy> pluginList) {
			mToolsList = pluginList;
			refreshListView();
		}

		@Override
		public void onLoadPluginListCanceled() {
		}

		@Override
		public void onUpdatePluginListCompleted(boolean success,
				ArrayList<EasyPluginProxy> pluginList) {
			// Unlike the load callback, this one posts MSG_REFRESH_LIST, so the refresh runs on
			// the handler's thread.
			mToolsList = pluginList;
			mPluginHander.sendEmptyMessage(MSG_REFRESH_LIST);
			Log.d(TAG, "update success...");
		}

		@Override
		public void onDownloadIconStart() {
		}

		@Override
		public void onDownloadIconCompleted() {
			// Only redraws the rows. The adapter reads each proxy's getIconDrawable again when it
			// binds its views.
			mPluginHander.sendEmptyMessage(MSG_REFRESH_LIST_ICON);
		}
	}

}
