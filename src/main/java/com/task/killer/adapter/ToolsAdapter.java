/*
 * Renders ToolItems as rows of the tool_item_view layout, with an icon, a name and a description.
 * A view is inflated only when the list offers none to reuse. The icon's resource is set before
 * its level, so the level applies to the drawable just assigned.
 */
package com.task.killer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatec.task.killer.R;
import com.task.killer.model.ToolItem;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolsAdapter extends ArrayAdapter<ToolItem> {
	
	private final LayoutInflater mInflater;
	private final Map<String, SoftReference<Bitmap>> mDrawableMap;
	
	public ToolsAdapter(final Context context, final List<ToolItem> objects) {
		// Resource id 0 is passed because getView inflates its own layout instead of relying on
		// ArrayAdapter's default text view.
		super(context, 0, objects);
		mDrawableMap = new HashMap<>();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent means the ListView applies its own layout params when
			// the row is attached.
			convertView = mInflater.inflate(R.layout.tool_item_view, null);
		}
		ViewHolder viewCache = (ViewHolder) convertView.getTag();
		if (viewCache == null) {
			viewCache = new ViewHolder();
			viewCache.mAppIconView = (ImageView) convertView.findViewById(R.id.app_icon);
			viewCache.mAppNameView = (TextView) convertView.findViewById(R.id.app_name);
			viewCache.mAppDescriptionView = (TextView) convertView
					.findViewById(R.id.app_description);
		}
		ToolItem currentItem = getItem(position);
		viewCache.mAppIconView.setImageResource(currentItem.getAppIcon());
		viewCache.mAppNameView.setText(currentItem.getAppName());
		viewCache.mAppDescriptionView.setText(currentItem.getAppDescription());
		// setImageLevel picks the level within a level-list drawable, so it must follow
		// setImageResource to act on the new icon.
		viewCache.mAppIconView.setImageLevel(currentItem.getIconLevel());
		return convertView;
	}
	
	private class ViewHolder {
		public ImageView mAppIconView;
		public TextView mAppNameView;
		public TextView mAppDescriptionView;
	}
}
