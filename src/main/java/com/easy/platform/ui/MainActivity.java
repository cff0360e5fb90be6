/*
 * Registers this activity as a listener on the shared plugin center when it is created, then asks
 * for an asynchronous plugin list update and for both a direct and an asynchronous list retrieval.
 * It unregisters in onDestroy. The callbacks log what arrives, ask each loaded proxy for its icon,
 * and log the new-mark flag after a successful update.
 */
package com.easy.platform.ui;

import android.app.Activity;
import android.os.Bundle;

import com.easy.platform.EasyPluginCenter;
import com.easy.platform.business.EasyPluginServiceListener;
import com.easy.platform.model.EasyPluginProxy;
import com.easy.platform.util.log.LogHelper;
import com.taldatec.task.killer.R;

import java.util.ArrayList;

public class MainActivity extends Activity implements EasyPluginServiceListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion_topapp);
	
		EasyPluginCenter pluginCenter = EasyPluginCenter.getInstance();
		
		// Registered before the three requests below are issued, so any callbacks they produce can
		// reach this activity.
		pluginCenter.addEasyPluginServiceListener(this);
		pluginCenter.updatePluginListAsync();
		pluginCenter.retrievePluginList();
		pluginCenter.retrievePluginListAsync();	
	}
	
	@Override
	protected void onDestroy() {
		EasyPluginCenter pluginCenter = EasyPluginCenter.getInstance();
		// Removed before super.onDestroy, pairing with the registration made in onCreate.
		pluginCenter.removeEasyPluginServiceListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onLoadPluginListStart() {
		LogHelper.i("TagForPlugin", "onLoadPluginListStart...OK");
	}
	
	@Override
	public void onLoadPluginListCompleted(boolean result, ArrayList<EasyPluginProxy> pluginList) {
		LogHelper.i("TagForPlugin", "onLoadPluginListCompleted..." + result);
		// A null or empty list falls through with nothing done; otherwise every proxy is dumped to
		// the log.
		if(pluginList == null || pluginList.size() == 0){
			
		}else{
			for(EasyPluginProxy pluginProxy : pluginList){
				LogHelper.i("TagForPlugin", pluginProxy.dump());
				// The drawable is requested for each proxy but the returned value is not kept.
				pluginProxy.getIconDrawable();
			}
		}
	}	
	
	
	@Override
	public void onLoadPluginListCanceled() {
		LogHelper.i("TagForPlugin", "onLoadPluginListCanceled...OK");
	}

	@Override
	public void onUpdatePluginListCompleted(boolean result, ArrayList<EasyPluginProxy> pluginList) {
		LogHelper.i("TagForPlugin", "onUpdatePluginListCompleted..." + result);
		if(result){
			// The new-mark flag is only read and logged when the update reported success.
			LogHelper.d("TagForPlugin", "isEnableShowNewmark = " + EasyPluginCenter.getInstance().isEnableShowNewmark());
		}
	}
	
	@Override
	public void onDownloadIconStart() {
	}	
	@Override
	public void onDownloadIconCompleted() {		
	}	

}
