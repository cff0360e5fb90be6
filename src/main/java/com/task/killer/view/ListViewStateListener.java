/*
 * Callbacks for showing and hiding loading and retry views, plus network-availability changes.
 */
package com.task.killer.view;

public interface ListViewStateListener {
    public void showLoadingView();

    public void hideLoadingView();
    
    public void showRetryView();
    
    public void hideRetryView();
    
    public void onNetworkStateChange(boolean isNetworkAvailable);
}
