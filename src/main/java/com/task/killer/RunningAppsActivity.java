/*
 * Shows the running apps in a checkable list and lets the user end them one at a time or in bulk.
 * LoadTaskListAsyncTask fetches the list from the memory strategy off the main thread and installs
 * a fresh TaskListAdapter; it runs on every resume, on the refresh button and on onMemoryRefresh.
 * OptimizeTask kills the checked entries in the background, removes each row as progress is
 * published, then records statistics with the memory freed. A long press opens a context menu to
 * kill, switch to, ignore or inspect one app, and mIsCheckAll tracks the adapter's check state for
 * the select-all toggle.
 */
package com.task.killer;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.adapter.TaskListAdapter;
import com.task.killer.core.BaseActivity;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.KillReason;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;

import java.util.ArrayList;
import java.util.List;

public class RunningAppsActivity extends BaseActivity implements View.OnClickListener,
		View.OnCreateContextMenuListener {

	private final String TAG = RunningAppsActivity.class.getSimpleName();

	private ListView mTaskListView;

	/**
	 * True only when no row is unchecked; initCheckBox recomputes it after each load and row tap,
	 * and the check_all button flips it directly.
	 */
	private boolean mIsCheckAll = false;

	/**
	 * Context menu item ids; onCreateContextMenu pairs them with entries 0 to 3 of
	 * R.array.menu_text and onContextItemSelected dispatches on them, so each id must match its
	 * string index.
	 */
	private final static int CONTEXT_MENU_INDEX_KILL = 0;

	private final static int CONTEXT_MENU_INDEX_SWITCH_TO = 1;

	private final static int CONTEXT_MENU_INDEX_IGNORE = 2;

	private final static int CONTEXT_MENU_DETAIL = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list);
		initContentView();
	}

	private void initContentView() {
		// The adapter is only attached once loading finishes, so until then getAppListAdapter
		// returns null.
		mTaskListView = (ListView) findViewById(R.id.task_list);
		mTaskListView.setOnItemClickListener(mOnItemClickListener);
		mTaskListView.setOnCreateContextMenuListener(this);
		PackageManager packageManager = getPackageManager();
		// The title is this app's own label; if the lookup fails the error is only printed and the
		// default title stays.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			CharSequence appName = packageInfo.applicationInfo.loadLabel(packageManager);
			setTitle(appName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null before the first load completes; onCreateContextMenu, initCheckBox and the
	 * check_all button call it without a null check.
	 */
	private TaskListAdapter getAppListAdapter() {
		TaskListAdapter taskListAdapter = null;
		ListAdapter adapter = mTaskListView.getAdapter();
		if (adapter != null) {
			taskListAdapter = (TaskListAdapter) adapter;
		}
		return taskListAdapter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		TaskListAdapter taskListAdapter = getAppListAdapter();
		TaskInfo taskInfo = taskListAdapter.getItem(adapterMenuInfo.position);
		menu.setHeaderTitle(taskInfo.getTitle());// 设置菜单的标题文本
		String[] menuText = getResources().getStringArray(R.array.menu_text);
		menu.add(0, CONTEXT_MENU_INDEX_KILL, 0, menuText[0]);
		menu.add(0, CONTEXT_MENU_INDEX_SWITCH_TO, 0, menuText[1]);
		menu.add(0, CONTEXT_MENU_INDEX_IGNORE, 0, menuText[2]);
		menu.add(0, CONTEXT_MENU_DETAIL, 0, menuText[3]);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * The activity's own process is routed to killATK instead of killApp; either way the kill is
	 * then counted.
	 */
	private void killApp(TaskInfo killPackage) {
		String presenetPkg = getPackageName();
		if (presenetPkg.equals(killPackage.getProcessName())) {
			SystemManager.getInstance(getBaseContext()).killATK();
		} else {
			SystemManager.getInstance(getBaseContext()).killApp(killPackage.getProcessName());
		}
		increaseAppKillCount(killPackage);
	}

	/**
	 * A first kill stores a new row with count 1, the current memory usage as the average and the
	 * current time in milliseconds; later kills fold the usage into the average, increment the
	 * count and refresh the time.
	 */
	private void increaseAppKillCount(TaskInfo killPackage) {
		DataManager dataManager = DataManager.getInstance(getBaseContext());
		AppStatisticsItem item = dataManager.queryAppStatisticsItem(killPackage.getProcessName());
		if (item == null) {
			item = new AppStatisticsItem();
			item.setAvgMemoryUsed(killPackage.getMemoryUsage());
			item.setKillCount(1);
			item.setLastKillDate(System.currentTimeMillis());
			item.setPackageName(killPackage.getProcessName());
			dataManager.addAppStatisticsItem(item);
		} else {
			item.updateAvgMemoryUsed(killPackage.getMemoryUsage());
			item.increaseKillCount();
			item.setLastKillDate(System.currentTimeMillis());
			dataManager.updateAppStatisticsItem(item);
		}
	}

	private void removeTaskItem(TaskInfo taskInfo) {
		TaskListAdapter taskListAdapter = getAppListAdapter();
		if (taskListAdapter != null) {
			taskListAdapter.remove(taskInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		TaskListAdapter taskListAdapter = getAppListAdapter();
		TaskInfo taskInfo = null;
		// With no adapter taskInfo stays null and is passed on to the chosen action.
		if (taskListAdapter != null) {
			taskInfo = taskListAdapter.getItem(adapterMenuInfo.position);
		}
		switch (item.getItemId()) {
		case CONTEXT_MENU_INDEX_KILL:
			// The app is killed and counted first, then its row is dropped so the list matches
			// what is still running.
			killApp(taskInfo);
			removeTaskItem(taskInfo);
			break;
		case CONTEXT_MENU_INDEX_SWITCH_TO:
			launchApp(getBaseContext(), taskInfo.getProcessName());
			break;
		case CONTEXT_MENU_INDEX_IGNORE:
			// Ignoring does not kill the app; it is only added to the ignore list and hidden from
			// the current list.
			addToIgnoreList(taskInfo.getProcessName());
			removeTaskItem(taskInfo);
			break;
		case CONTEXT_MENU_DETAIL:
			showAppDetail(taskInfo.getProcessName());
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called from doInBackground, so the strategy's getRunningApps runs off the main thread.
	 */
	private List<TaskInfo> loadTaskList() {
		AbstractStrategy strategy = StrategyFactory.getStrategy(getBaseContext(),
				StrategyFactory.Stragety.MEMORY_STRATEGY);
		return strategy.getRunningApps();
	}

	/**
	 * For example, with three of four rows checked hasUncheckItem is true, mIsCheckAll becomes
	 * false and the next check_all press checks every row.
	 */
	private void initCheckBox() {
		TaskListAdapter taskListAdapter = getAppListAdapter();
		if (taskListAdapter.hasUncheckItem()) {
			mIsCheckAll = false;
		} else {
			mIsCheckAll = true;
		}
	}

	/**
	 * onPreExecute takes the memory baseline and shows a modal dialog, doInBackground kills,
	 * onProgressUpdate drops rows on the UI thread and onPostExecute records statistics and may
	 * quit the app.
	 */
	private class OptimizeTask extends AsyncTask<Void, TaskInfo, List<TaskInfo>> {

		private ProgressDialog mProcessDialog;

		private boolean killMySelf;

		private long preUsedMemory;

		/**
		 * Returns the entries processed; if a kill throws at index i only the first i entries are
		 * returned, so a failure on the third entry yields two. A checked entry for this app is
		 * included in the result although it is only flagged here.
		 */
		private List<TaskInfo> killTasks() {
			TaskListAdapter taskListAdapter = getAppListAdapter();
			List<TaskInfo> checkList = new ArrayList<TaskInfo>();
			if (taskListAdapter != null) {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				checkList = taskListAdapter.getCheckList();
				int size = checkList.size();
				String presenetPkg = RunningAppsActivity.this.getPackageName();
				SystemManager systemManager = SystemManager.getInstance(getBaseContext());

				for (int i = 0; i < size; i++) {
					try {
						TaskInfo taskInfo = checkList.get(i);
						// This app itself is not killed here; it quits after the others are done
						if (presenetPkg.equals(taskInfo.getProcessName())) {
							killMySelf = true;
						} else {
							systemManager.killApp(taskInfo.getProcessName(), am);
							// Row removal is handed to onProgressUpdate so the adapter is only
							// changed on the UI thread.
							publishProgress(taskInfo);
						}
					} catch (Exception e) {
						LogHelper.e(TAG, "killProcess error:" + e.toString(), e);
						// subList returns a view backed by checkList, not a copy.
						return checkList.subList(0, i);
					}
				}
			}
			return checkList;
		}

		@Override
		protected void onProgressUpdate(TaskInfo... values) {
			TaskListAdapter taskListAdapter = getAppListAdapter();
			if (taskListAdapter != null) {
				taskListAdapter.remove(values[0]);
			}
		}

		@Override
		protected List<TaskInfo> doInBackground(Void... params) {
			return killTasks();
		}

		@Override
		protected void onPostExecute(List<TaskInfo> terminateTask) {
			long nowUsedMemory = SystemManager.getInstance(getBaseContext()).getUsedMemory();
			// The two readings are taken before and after the kills, so the difference is the
			// memory freed. For example, 500 MB before and 420 MB after gives 80 MB. A rise, say 500
			// to 520 MB, gives 0.
			long reducedMemory = Math.max(0, preUsedMemory - nowUsedMemory);
			int terminateCount = terminateTask.size();
			// When nothing was terminated the freed memory is forced to zero so a drop caused by
			// other processes is not credited.
			if (terminateCount == 0) {
				reducedMemory = 0;
			}
			// Every entry in terminateTask is logged with the user-click reason and the single
			// reduced memory figure.
			StatisticsManager.recordStaticsItem(getBaseContext(), terminateTask, reducedMemory,
					KillReason.REASON_CONTENT_USR_CLICK);
			dismissProcessDialog();

			// Quitting happens last so statistics are stored and the dialog is dismissed first.
			if (killMySelf) {
				ApplicationCore.quit(getBaseContext());
			}
		}

		@Override
		protected void onPreExecute() {
			killMySelf = false;
			// The baseline is read on the UI thread before any kill starts.
			preUsedMemory = SystemManager.getInstance(getBaseContext()).getUsedMemory();
			showProcessDialog();
		}

		private void showProcessDialog() {
			try {
				mProcessDialog = new ProgressDialog(RunningAppsActivity.this);
				mProcessDialog.setTitle(R.string.optimize_title);
				mProcessDialog.setMessage(getText(R.string.optimize_msg));
				// Not cancelable, so the user cannot act on the list while the kills run.
				mProcessDialog.setCancelable(false);
				mProcessDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void dismissProcessDialog() {
			try {
				if (mProcessDialog != null && mProcessDialog.isShowing()) {
					mProcessDialog.dismiss();
					mProcessDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A collection is requested whether or not the dismiss succeeded.
				System.gc();
			}
		}
	}

	private class LoadTaskListAsyncTask extends AsyncTask<Void, Void, List<TaskInfo>> {

		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		private void showProgressDialog() {
			try {
				mProgressDialog = new ProgressDialog(RunningAppsActivity.this);
				mProgressDialog.setMessage(getString(R.string.msg_loading_process));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected List<TaskInfo> doInBackground(Void... params) {
			return loadTaskList();
		}

		@Override
		protected void onPostExecute(List<TaskInfo> installedPackages) {
			// Runs before the adapter is built so the unchecked state of this app shows in the
			// very first list.
			specialHandle(installedPackages);
			TaskListAdapter taskListAdapter = new TaskListAdapter(getBaseContext(),
					installedPackages);
			mTaskListView.setAdapter(taskListAdapter);

			// Must follow setAdapter, since initCheckBox reads the adapter that was just attached.
			initCheckBox();
			dismissProgressDialog();
		}

		private void dismissProgressDialog() {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// On the first load, this app is unchecked and remembered so it is not killed by default
		private void specialHandle(List<TaskInfo> result) {
			ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
			if (configureManager.isFirstLoadData()) {
				String presenetPkg = RunningAppsActivity.this.getPackageName();
				for (TaskInfo taskInfo : result) {
					if (presenetPkg.equals(taskInfo.getProcessName())) {
						taskInfo.setCheck(false);
						DataManager dataManager = DataManager.getInstance(getBaseContext());
						dataManager.addUnCheckList(taskInfo.getProcessName());
						break;
					}
				}
				// The flag is cleared even if this app was not in the list, so the special
				// handling runs at most once.
				configureManager.setFirstLoadData(false);
			}
		}
	}

	/**
	 * Tapping a row toggles its check mark and resyncs mIsCheckAll.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TaskListAdapter taskListAdapter = (TaskListAdapter) parent.getAdapter();
			taskListAdapter.toggleCheckAt(position);
			initCheckBox();
		}
	};

	public void executeLoadDataAsyncTask() {
		LoadTaskListAsyncTask asyncTask = new LoadTaskListAsyncTask();
		asyncTask.execute((Void[]) null);
	}

	@Override
	protected void onResume() {
		// The list is reloaded on every resume, so kills made elsewhere are reflected when the
		// user returns.
		executeLoadDataAsyncTask();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_service:
			executeLoadDataAsyncTask();
			break;
		case R.id.btn_kill:
			// A new OptimizeTask is created per press because an AsyncTask instance can only be
			// executed once.
			OptimizeTask task = new OptimizeTask();
			task.execute((Void[]) null);
			break;
		case R.id.check_all:
			// Flips between checking and unchecking every row, using mIsCheckAll to decide which.
			if (mIsCheckAll) {
				mIsCheckAll = false;
				TaskListAdapter taskListAdapter = getAppListAdapter();
				taskListAdapter.uncheckAll();
			} else {
				mIsCheckAll = true;
				TaskListAdapter taskListAdapter = getAppListAdapter();
				taskListAdapter.checkAll();
			}
			break;
		}
	}

	@Override
	public void onMemoryRefresh() {
		executeLoadDataAsyncTask();
	}

}
