/*
 * Backs the running-task list, drawing each TaskInfo with icon, name, memory text and a checkbox.
 * Changing a check persists the choice through DataManager: unchecking adds the process name to
 * the uncheck list and checking deletes it from there. A null list is replaced by an empty one so
 * counts and loops work without null checks. remove and getCheckList lock on the list while
 * changing or reading it.
 */
package com.task.killer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.model.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {
	private final String TAG = TaskListAdapter.class.getSimpleName();
	private final LayoutInflater mInflater;
	private final Context mContext;

	private List<TaskInfo> mTaskInfos;

	public TaskListAdapter(Context context, List<TaskInfo> taskList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mTaskInfos = taskList;
		if (mTaskInfos == null) {
			// Collections.emptyList cannot be added to, so an adapter built from null stays empty.
			mTaskInfos = Collections.emptyList();
		}
	}

	@Override
	public int getCount() {
		return mTaskInfos.size();
	}

	@Override
	public TaskInfo getItem(int position) {
		return mTaskInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids shift when a row is removed.
		return position;
	}

	public Context getContext() {
		return this.mContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(R.layout.task_item, null);
		}

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		TextView nameView = (TextView) view.findViewById(R.id.app_name);
		TextView memoryView = (TextView) view.findViewById(R.id.memory_usage);
		CheckBox checkView = (CheckBox) view.findViewById(R.id.app_check);

		TaskInfo taskInfo = getItem(position);
		if (taskInfo.getIcon() == null) {
			iconView.setBackgroundResource(R.drawable.ic_menu_info_details);
		} else {
			iconView.setBackgroundDrawable(taskInfo.getIcon());
		}
		nameView.setText(taskInfo.getTitle());
		memoryView.setText(taskInfo.getMemoryUsageText());
		checkView.setChecked(taskInfo.isCheck());

		// Logs every bound row's pid, title, process name and importance, once per getView call.
		LogHelper.d(TAG, "pid=" + taskInfo.getPid() + ";title=" + taskInfo.getTitle() + ";packageName="
				+ taskInfo.getProcessName() + ";importance=" + taskInfo.getImportance());
		return view;
	}

	/**
	 * Flips the check, mirrors it into DataManager's uncheck list, and redraws the list.
	 */
	public void toggleCheckAt(int position) {
		TaskInfo taskInfo = getItem(position);
		taskInfo.setCheck(!taskInfo.isCheck());

		DataManager dataManager = DataManager.getInstance(getContext());
		if (taskInfo.isCheck()) {
			dataManager.deleteUncheckList(taskInfo.getProcessName());
		} else {
			dataManager.addUnCheckList(taskInfo.getProcessName());
		}

		notifyDataSetChanged();
	}

	/**
	 * Persists like toggleCheckAt but does not notify, so checkAll and uncheckAll can update every
	 * row and redraw once after the loop.
	 */
	public void setCheckAt(int position, boolean check) {
		TaskInfo taskInfo = getItem(position);
		taskInfo.setCheck(check);

		DataManager dataManager = DataManager.getInstance(getContext());
		if (taskInfo.isCheck()) {
			dataManager.deleteUncheckList(taskInfo.getProcessName());
		} else {
			dataManager.addUnCheckList(taskInfo.getProcessName());
		}
	}

	public void checkAll() {
		int count = getCount();
		for (int i = 0; i < count; ++i) {
			setCheckAt(i, true);
		}

		notifyDataSetChanged();
	}

	public void uncheckAll() {
		int count = getCount();
		for (int i = 0; i < count; ++i) {
			setCheckAt(i, false);
		}

		notifyDataSetChanged();
	}

	/**
	 * Returns true on the first unchecked task; an empty list returns false.
	 */
	public boolean hasUncheckItem() {
		boolean hasUncheck = false;

		int count = getCount();
		for (int i = 0; i < count; ++i) {
			TaskInfo current = getItem(i);
			if (!current.isCheck()) {
				hasUncheck = true;
				break;
			}
		}
		return hasUncheck;
	}

	public void remove(TaskInfo info) {
		synchronized (mTaskInfos) {
			mTaskInfos.remove(info);
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list of the checked tasks, so the caller may iterate it while rows are removed
	 * from the adapter.
	 */
	public List<TaskInfo> getCheckList() {
		List<TaskInfo> checkList = new ArrayList<TaskInfo>();

		synchronized (mTaskInfos) {
			for (TaskInfo info : mTaskInfos) {
				if (info.isCheck()) {
					checkList.add(info);
				}
			}
		}
		return checkList;
	}
}
