/*
 * Both overloads go to the shared ToastManager with Toast.LENGTH_SHORT, one passing text and one a
 * string resource id.
 */
package com.task.killer.utils;

import android.content.Context;
import android.widget.Toast;

import com.task.killer.manage.ToastManager;

/**
 * Short toasts in the app's own toast layout.
 */
public class ToastUtil {

	public static void showToast(Context context, CharSequence text) {
		ToastManager.getInstance(context).show(text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId) {
		ToastManager.getInstance(context).show(resId, Toast.LENGTH_SHORT);
	}
}
