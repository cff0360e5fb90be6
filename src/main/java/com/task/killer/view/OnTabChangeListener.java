/*
 * Callback that receives the newly selected tab index and the previously selected one.
 */
package com.task.killer.view;

public interface OnTabChangeListener {
	public void onSelectedTabIndexChanged(int currentIndex, int lastIndex);
}
