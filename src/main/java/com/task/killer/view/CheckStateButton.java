/*
 * A Button that draws an extra "new" bitmap over its normal content when a flag is set.
 * showNewMarkIcon and dismissNewMarkIcon toggle the flag and request a redraw, and onDraw centres
 * the bitmap and then shifts it by the optional paddings.
 */
package com.task.killer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.taldatec.task.killer.R;

/**
 * 在按钮上显示或隐藏一个"New"标记图标，默认居中绘制，可通过内边距调整位置。
 * 
 */
public class CheckStateButton extends Button {

	private boolean isNew;

	private Bitmap mNewBitmap;

	/**
	 * Only init sets it, always to CENTER, so the bitmap always starts centred.
	 */
	private int mGravity;

	private float mNewPaddingTop;

	private float mNewPaddingLeft;

	public CheckStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CheckStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CheckStateButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		mNewBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.plugin_new);
		mGravity = Gravity.CENTER;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isNew) {

			float origX = 0;
			float origy = 0;
			if (mGravity == Gravity.CENTER) {
				// For a 100-pixel-wide button and a 20-pixel bitmap, x is 40; a left padding of 5
				// moves it to 45.
				origX = (getWidth() - mNewBitmap.getWidth()) / 2f;
				origy = (getHeight() - mNewBitmap.getHeight()) / 2f;
			}
			if (mNewPaddingLeft != 0) {
				origX += mNewPaddingLeft;
			}
			if (mNewPaddingTop != 0) {
				origy += mNewPaddingTop;
			}
			canvas.drawBitmap(mNewBitmap, origX, origy, null);
		}
	}

	public void showNewMarkIcon() {
		isNew = true;
		// postInvalidate can be called from any thread, unlike invalidate.
		postInvalidate();
	}

	public void dismissNewMarkIcon() {
		isNew = false;
		postInvalidate();
	}

	public boolean isShowNewMark() {
		return isNew;
	}

	/**
	 * The padding setters do not invalidate, so a change shows only at the next redraw.
	 */
	public void setNewPaddingLeft(float newPaddingLeft) {
		this.mNewPaddingLeft = newPaddingLeft;
	}

	public void setNewPaddingTop(float newPaddingTop) {
		this.mNewPaddingTop = newPaddingTop;
	}
}
