/*
 * Shows TaskInfo rows with an icon and title in an ArrayAdapter, and removes a row by its process
 * name. The resource id 0 given to the superclass is never used for layout because getView
 * inflates ignore_item itself and reuses a recycled row when one is passed in.
 */
package com.task.killer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatec.task.killer.R;
import com.task.killer.model.TaskInfo;

import java.util.List;

public class IgnoreListAdapter extends ArrayAdapter<TaskInfo> {

	private final LayoutInflater mInflater;

	public IgnoreListAdapter(Context context, List<TaskInfo> objects) {
		super(context, 0, objects);

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(R.layout.ignore_item, null);
		}

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		TextView taskNameView = (TextView) view.findViewById(R.id.task_name);

		TaskInfo taskInfo = getItem(position);
		Drawable appIcon = taskInfo.getIcon();
		if (appIcon != null) {
			// A task without an icon falls back to the generic info drawable so a recycled row
			// never keeps a previous row's icon.
			iconView.setBackgroundDrawable(appIcon);
		} else {
			iconView.setBackgroundResource(R.drawable.ic_menu_info_details);
		}
		taskNameView.setText(taskInfo.getTitle());

		return view;
	}

	/**
	 * Removes only the first row whose process name matches ignoring case, e.g. "Com.App" removes
	 * "com.app". A null or empty name does nothing; ArrayAdapter's remove notifies the list by
	 * default.
	 */
	public void removeTask(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			int count = getCount();
			for (int i = 0; i < count; ++i) {
				TaskInfo taskInfo = getItem(i);
				if (packageName.equalsIgnoreCase(taskInfo.getProcessName())) {
					remove(taskInfo);
					break;
				}
			}
		}
	}
}
