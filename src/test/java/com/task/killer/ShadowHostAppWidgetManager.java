/*
 * Sends an update aimed at a provider's ComponentName through getAppWidgetIds(provider) to the
 * id-based updateAppWidget, so every widget bound to that provider gets the views; with no bound
 * widgets the id array is empty.
 */
package com.task.killer;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host setup: Robolectric's widget host applies updates sent to widget ids only; a launcher also
 * applies an update sent to the provider's ComponentName to every widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
