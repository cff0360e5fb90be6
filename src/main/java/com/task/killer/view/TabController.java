/*
 * A horizontal LinearLayout whose children act as tabs, with one selected at a time. After
 * inflation, each child is tagged with its index and given a shared click handler. A click, or
 * setSelectedIndex from code, clears the selected state of the previous child, sets it on the new
 * one and notifies the OnTabChangeListener with both indices. Text colours are applied only after
 * setDisplaySelectedTextColor(true), and setTabTextColor is accepted only when every child is a
 * TextView.
 */
package com.task.killer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.utils.NetworkUtil;

public class TabController extends LinearLayout {
	OnTabChangeListener mTabChangeListener;
	/**
	 * -1 means nothing is selected. getChildAt returns null for it, so the first selection has no
	 * previous tab to clear and reports -1 as the previous index.
	 */
	int mSelectedIndex = -1;
	int mSelectedTextColor = -1;
	int mDefaultTextColor = -1;
	boolean mDisplaySelected = false;
	/**
	 * Cleared in onFinishInflate when any child is not a TextView.
	 */
	private boolean mTextColorSetable = true;

	public TabController(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		if (context instanceof Activity) {
			// The network helper is initialised here only when the controller is created with an
			// Activity context.
			NetworkUtil.init((Activity) context);
		}
	}

	public TabController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		if (context instanceof Activity) {
			NetworkUtil.init((Activity) context);
		}
	}

	/**
	 * get current selected tab item index
	 * 
	 * @Title: getSelectedIndex
	 * @return int
	 */
	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	/**
	 * @Title: getTabItemAtIndex
	 * @param index
	 * @return View
	 */
	public View getTabItemAtIndex(int index) {
		return getChildAt(index);
	}

	/**
	 * count the child views that are currently visible
	 * 
	 * @Title: getVisibleChildCount
	 * @return int
	 */
	protected int getVisibleChildCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (VISIBLE == getChildAt(i).getVisibility()) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (!(child instanceof TextView)) {
				mTextColorSetable = false;
			}
			// tabClicked reads this index tag back to find which tab was hit. Only children
			// present when inflation finishes get a tag and the listener.
			child.setTag(Integer.valueOf(i));
			child.setOnClickListener(tabClicked);
		}
	}

	/**
	 * whether the selected and default text colors are applied to the tabs
	 * 
	 * @Title: setDisplaySelectedTextColor
	 * @param displayTextColor
	 *            void
	 */
	public void setDisplaySelectedTextColor(boolean displayTextColor) {
		this.mDisplaySelected = displayTextColor;
	}

	/**
	 * set listener in order to notify the outside when the current tab changed
	 * 
	 * @Title: setOnTabChangeListener
	 * @param listener
	 *            void
	 */
	public void setOnTabChangeListener(OnTabChangeListener listener) {
		this.mTabChangeListener = listener;
	}

	/**
	 * Selecting the current index again still deselects and reselects that tab and notifies the
	 * listener.
	 */
	public void setSelectedIndex(int index) {
		int previousIndex = mSelectedIndex;
		mSelectedIndex = index;
		View preSelectedTab = getChildAt(previousIndex);
		if (preSelectedTab != null) {
			preSelectedTab.setSelected(false);
			if (mDisplaySelected) {
				((TextView) preSelectedTab).setTextColor(mDefaultTextColor);
			}
		}
		View curSelectedTab = getChildAt(index);
		if (curSelectedTab != null) {
			curSelectedTab.setSelected(true);
			if (mDisplaySelected) {
				((TextView) curSelectedTab).setTextColor(mSelectedTextColor);
			}
		}
		if (mTabChangeListener != null) {
			// The listener receives the new index first and the previous index second.
			mTabChangeListener.onSelectedTabIndexChanged(index, previousIndex);
		}
	}

	/**
	 * @Title: setTabTextColor
	 * @param selectedColor
	 * @param defaultColor
	 *            void
	 */
	public void setTabTextColor(int selectedColor, int defaultColor) {
		// Fails fast when a child is not a TextView, because applying colours casts each child to
		// TextView.
		if (!mTextColorSetable) {
			throw new IllegalStateException(
					"text color can only be set in case the child view of the controller is a textview");
		}
		this.mSelectedTextColor = selectedColor;
		this.mDefaultTextColor = defaultColor;
	}

	private final OnClickListener tabClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does the same work as setSelectedIndex, but resets the colour before the selected
			// state and updates mSelectedIndex last.
			int curSelectedIndex = (Integer) v.getTag();
			int preSelectedIndex = mSelectedIndex;
			View preSelectedTab = getChildAt(preSelectedIndex);
			if (preSelectedTab != null) {
				if (mDisplaySelected) {
					((TextView) preSelectedTab).setTextColor(mDefaultTextColor);
				}
				preSelectedTab.setSelected(false);
			}
			View curSelectedView = getChildAt(curSelectedIndex);
			if (curSelectedView != null) {
				if (mDisplaySelected) {
					((TextView) curSelectedView)
							.setTextColor(mSelectedTextColor);

				}
				curSelectedView.setSelected(true);
			}
			mSelectedIndex = curSelectedIndex;
			if (mTabChangeListener != null) {
				mTabChangeListener.onSelectedTabIndexChanged(curSelectedIndex,
						preSelectedIndex);
			}
		}

	};
}
