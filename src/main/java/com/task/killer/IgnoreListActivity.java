/*
 * Shows the stored ignore list of process names and lets the user edit it. fillData reads the
 * names from DataManager, wraps each one in a TaskInfo and installs a new IgnoreListAdapter on the
 * ignore_list ListView. Each edit updates both the adapter and DataManager, so the screen and the
 * stored list stay in step.
 */
package com.task.killer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldatec.task.killer.R;
import com.task.killer.adapter.IgnoreListAdapter;
import com.task.killer.database.DataManager;
import com.task.killer.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class IgnoreListActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ignore_list);
		fillData();
	}

	/**
	 * Builds a new adapter on every call, so calling it again replaces the shown rows instead of
	 * adding to them.
	 */
	private void fillData() {
		DataManager dataManager = DataManager.getInstance(getBaseContext());
		List<String> list = dataManager.getIgnoreList();
		List<TaskInfo> viewList = new ArrayList<TaskInfo>();

		for (int ii = 0; ii < list.size(); ii++) {
			TaskInfo taskInfo = new TaskInfo(getBaseContext(), list.get(ii));
			viewList.add(taskInfo);
		}

		ListView ignoreList = getListView();
		IgnoreListAdapter listAdapter = new IgnoreListAdapter(getBaseContext(),
				viewList);
		ignoreList.setAdapter(listAdapter);
		ignoreList.setOnItemClickListener(mItemClickListener);
	}

	private ListView getListView() {
		return (ListView) findViewById(R.id.ignore_list);
	}

	/**
	 * Returns null while no adapter is set; the cast relies on fillData having installed an
	 * IgnoreListAdapter.
	 */
	private IgnoreListAdapter getAdapter() {
		IgnoreListAdapter adapter = null;
		ListView ignoreList = (ListView) findViewById(R.id.ignore_list);
		ListAdapter listAdapter = ignoreList.getAdapter();
		if (listAdapter != null) {
			adapter = (IgnoreListAdapter) listAdapter;
		}

		return adapter;
	}

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter is set in fillData before this listener, so it is non-null here. The
			// process name is the key for both the row removal and the stored deletion.
			IgnoreListAdapter adapter = getAdapter();
			TaskInfo info = adapter.getItem(position);
			adapter.removeTask(info.getProcessName());

			DataManager manager = DataManager.getInstance(getBaseContext());
			manager.deleteIgnorePackage(info.getProcessName());
		}
	};

	@Override
	public void onClick(View v) {
		DataManager dataManager = DataManager.getInstance(getBaseContext());
		switch (v.getId()) {
		case R.id.clear:
			IgnoreListAdapter adapter = getAdapter();
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			// The stored list is cleared even when no adapter exists yet.
			dataManager.clearIgnoreList();
			break;
		case R.id.build_recommend_ignore_list:
			DataManager.buildRecommendIgnoreList(getBaseContext());
			// Reloads the rebuilt list, replacing the current adapter.
			fillData();
			break;
		default:
			break;
		}
	}
}
