/*
 * Minimal BaseActivity subclass that ignores memory-refresh callbacks.
 */
package com.task.killer;

import com.task.killer.core.BaseActivity;

public class BlankActivity extends BaseActivity {

	@Override
	public void onMemoryRefresh() {
	}

}
