// Stand-in for the maker's promotion service SDK (not served by any registry): the quit dialog,
// shown as a plain AlertDialog (no promoted ad, since the promotion server is not rebuilt).
package com.service.promotion.ui.quitpromote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Buttons: positive = left text (onLeftBtnClick), neutral = middle text, or the middle reserve
 * text when that is null (onMiddleReserveClick), negative = right text (onRightBtnClick). Only
 * the adapter's texts and cancel flags are used; its colors and backgrounds are not.
 */
public class NormalQuitDialog {

	public interface NormalQuitDialogResourceAdapter {

		boolean cancelable();

		boolean outsidecancelable();

		int getTitleBgResId();

		int getTextColor();

		int getMiddleBtnTextColor();

		String getLeftButtonText();

		int getLeftButtonBgResId();

		String getMiddleButtonText();

		int getMiddleButtonBgResId();

		String getMiddleButtonReserveText();

		int getMiddleButtonReserveBgResId();

		String getRightButtonText();

		int getRightButtonBgResId();

		int getDefaultAdResourceId();

		int getCenterAdBgResId();
	}

	private final Activity mActivity;
	private final NormalQuitDialogResourceAdapter mAdapter;
	private final QuitDialogClickListener mListener;

	public NormalQuitDialog(Activity activity, NormalQuitDialogResourceAdapter adapter,
			QuitDialogClickListener listener) {
		mActivity = activity;
		mAdapter = adapter;
		mListener = listener;
	}

	public void show() {
		String middleText = mAdapter.getMiddleButtonText();
		if (middleText == null) {
			middleText = mAdapter.getMiddleButtonReserveText();
		}
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()))
				.setPositiveButton(mAdapter.getLeftButtonText(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								mListener.onLeftBtnClick();
							}
						})
				.setNeutralButton(middleText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						mListener.onMiddleReserveClick();
					}
				})
				.setNegativeButton(mAdapter.getRightButtonText(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								mListener.onRightBtnClick();
							}
						})
				.setCancelable(mAdapter.cancelable())
				.create();
		dialog.setCanceledOnTouchOutside(mAdapter.outsidecancelable());
		dialog.show();
	}
}
