/*
 * Binds each plugin proxy to a row showing its title, summary and icon, reusing recycled row
 * views. The same list object is given to ArrayAdapter and kept in mList. The row count from the
 * superclass and the rows read from mList therefore agree as long as the list is not changed
 * behind the adapter.
 */
package com.task.killer.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easy.platform.model.EasyPluginProxy;
import com.taldatec.task.killer.R;

import java.util.ArrayList;
import java.util.List;

public class PluginAdapter extends ArrayAdapter<EasyPluginProxy> {

	private List<EasyPluginProxy> mList = new ArrayList<EasyPluginProxy>();
	private final Context mContext;

	public PluginAdapter(Context context,
			List<EasyPluginProxy> tools) {
		// Resource id 0 is not used for rows, because getView is overridden and inflates its own
		// layout.
		super(context, 0, tools);
		mContext = context;
		this.mList = tools;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item;
		// Inflating only when no recycled view is given avoids building a new row for every
		// position while scrolling.
		if (convertView == null) {
			item = View.inflate(mContext, R.layout.plugin_tools_list_item, null);
		} else {
			item = convertView;
		}

		EasyPluginProxy toolItem = mList.get(position);

		TextView title = (TextView) item.findViewById(R.id.plugin_tools_title);
		title.setText(toolItem.getTitle());

		TextView description = (TextView) item.findViewById(R.id.plugin_tools_description);
		description.setText(toolItem.getSummary());

		ImageView icon = (ImageView) item.findViewById(R.id.plugin_tools_icon);
		Drawable iconDrawable = toolItem.getIconDrawable();
		// A missing or not-yet-downloaded icon falls back to the bundled default. Both branches
		// set the background, so a recycled row never keeps the previous plugin's icon.
		if(iconDrawable == null){
			icon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.plugin_default_tools_icon));
		}else{
			icon.setBackgroundDrawable(iconDrawable);
		}
		return item;
	}
}
