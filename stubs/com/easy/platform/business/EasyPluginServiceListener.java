// Stand-in for the maker's plugin center library (not served by any registry): its callback interface.
package com.easy.platform.business;

import com.easy.platform.model.EasyPluginProxy;

import java.util.ArrayList;

/**
 * Callbacks of EasyPluginCenter, delivered on the main thread. A failed load or update passes
 * false and a null list.
 */
public interface EasyPluginServiceListener {

	void onLoadPluginListStart();

	void onLoadPluginListCompleted(boolean success, ArrayList<EasyPluginProxy> pluginList);

	void onLoadPluginListCanceled();

	void onUpdatePluginListCompleted(boolean success, ArrayList<EasyPluginProxy> pluginList);

	void onDownloadIconStart();

	void onDownloadIconCompleted();
}
