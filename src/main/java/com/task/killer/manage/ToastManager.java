/*
 * Shows custom MTKToast messages through one process-wide manager held by a weak reference.
 * getInstance reuses the live instance, or creates a new one bound to the given context once the
 * old one has been collected. The public show overloads route to the private ones with the stored
 * context. Each call builds a new toast and keeps only the latest in mToast.
 */
package com.task.killer.manage;

import android.content.Context;

import com.task.killer.view.MTKToast;

import java.lang.ref.WeakReference;

public class ToastManager {
	private final String TAG = ToastManager.class.getSimpleName();
	private Context mContext = null;
	private MTKToast mToast = null;
	private static WeakReference<ToastManager> sInstanceReference = null;

	public ToastManager(final Context context) {
		this.mContext = context;
	}

	public synchronized static ToastManager getInstance(final Context context) {
		// The context is used only when a new manager is created. While the weakly held instance
		// is still alive, later callers' contexts are ignored.
		ToastManager manager = sInstanceReference == null ? null : sInstanceReference.get();
		if (manager == null) {
			manager = new ToastManager(context);
			sInstanceReference = new WeakReference<>(manager);
		}

		return manager;
	}

	private void show(final Context context, final CharSequence text, final int duration) {
		this.mToast = MTKToast.makeMTKText(context, text, duration);
		this.mToast.show();
	}

	private void show(final Context context, final int resId, final int duration) {
		this.mToast = MTKToast.makeMTKText(context, resId, duration);
		this.mToast.show();
	}

	public void show(final CharSequence text, final int duration) {
		this.show(mContext, text, duration);
	}

	public void show(final int resId, final int duration) {
		this.show(this.mContext, resId, duration);
	}
}
