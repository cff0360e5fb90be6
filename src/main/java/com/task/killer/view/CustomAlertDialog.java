/*
 * Builds an alert dialog with its own layout that shows either a message or a tappable list, with
 * up to two buttons. The setters and the nested Builder only store text, icon, items, listeners,
 * mode and button visibility in fields. onCreate runs when the dialog is first shown and copies
 * these fields into the views, so all configuration has to happen before that first show.
 * initMessage picks the list or the message view from the mode, and initBtn lays out the buttons
 * from the two visibility flags. A button or item click calls its optional listener and then
 * dismisses the dialog.
 */
package com.task.killer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.utils.DensityUtil;
import com.taldatec.task.killer.R;

public class CustomAlertDialog extends AlertDialog {
    private ListView mListView;
    private DialogInterface.OnClickListener mPositiveButtonListener;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    private DialogInterface.OnClickListener mItemsListener;
    private CharSequence mTitle;
    private CharSequence mMessage;
    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mMessageView;
    private Drawable mIcon;
    /**
     * Holds MODE_LIST or MODE_MESSAGE. It starts at 0, which is MODE_LIST, so a dialog given
     * neither items nor a message shows an empty list.
     */
    private int mCurrentMode;
    /**
     * Starts as an empty array, so the adapter built in list mode has zero rows when no items were
     * set.
     */
    private CharSequence[] mItems = new CharSequence[0];
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private final View.OnClickListener mPositiveOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener receives the dialog and 0 as which, and the dialog is dismissed whether
            // or not a listener was set.
            if (mPositiveButtonListener != null) {
                mPositiveButtonListener.onClick(CustomAlertDialog.this, 0);
            }
            CustomAlertDialog.this.dismiss();
        }
    };
    private final View.OnClickListener mNegativeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Works like the positive button but passes 1 as which.
            if (mNegativeButtonListener != null) {
                mNegativeButtonListener.onClick(CustomAlertDialog.this, 1);
            }
            CustomAlertDialog.this.dismiss();
        }
    };
    private final AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // which is the position of the item picked. Picking an item closes the dialog.
            if (mItemsListener != null) {
                mItemsListener.onClick(CustomAlertDialog.this, position);
            }
            CustomAlertDialog.this.dismiss();
        }
    };
    /**
     * initBtn treats only View.VISIBLE as shown, so both buttons stay hidden until the Builder
     * sets a button.
     */
    private int mPositiveBtnVisibility = View.GONE;
    private int mNegativeBtnVisibility = View.GONE;
    private Button positiveButton;
    private Button negativeButton;

    
    /**
     * Width in dp given to a lone button; initBtn converts it to pixels.
     */
    private static final int BTN_MAX_WIDTH = 143;
    
    public CustomAlertDialog(Context context) {
        super(context);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this call comes before
		// setContentView; the layout supplies its own title view instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_alert_dialog);
		mListView = (ListView) findViewById(R.id.list);
		mMessageView = (TextView) findViewById(R.id.message);
		mTitleView = (TextView) findViewById(R.id.title);
		mIconView = (ImageView) findViewById(R.id.icon);
		
		positiveButton = (Button) findViewById(R.id.my_dailog_ok);
		negativeButton = (Button) findViewById(R.id.my_dialog_cancle);
		
		// Texts are set on both buttons even when initBtn hides one of them afterwards.
		positiveButton.setText(mPositiveButtonText);
		negativeButton.setText(mNegativeButtonText);
		
		positiveButton.setOnClickListener(mPositiveOnClickListener);
		negativeButton.setOnClickListener(mNegativeOnClickListener);
		
		mTitleView.setText(mTitle);
		// When setIcon was never called, the pop_list drawable is used.
		if (mIcon == null) {
		    mIcon = getContext().getResources().getDrawable(R.drawable.pop_list);
		}
		
		mIconView.setBackgroundDrawable(mIcon);
		
		initMessage();
		initBtn();
	}
	
    /**
     * init message
     * @Title: initMessage
     *
     */
    private void initMessage() {
        // A mode value other than the two constants leaves both views as the layout declared them.
        switch (mCurrentMode) {
        case MODE_LIST:
            // A new adapter is built over the current mItems and wired to the listener that
            // reports the picked position.
            mListView.setAdapter(new DialogListAdapter(getContext(), mItems));
            mListView.setOnItemClickListener(mItemOnClickListener);
            mListView.setDivider(getContext().getResources().getDrawable(R.drawable.horizontal_line_list));
            mListView.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.GONE);
            break;
        case MODE_MESSAGE:
            mMessageView.setText(mMessage);
            mListView.setVisibility(View.GONE);
            mMessageView.setVisibility(View.VISIBLE);
            break;
        }
    }

	/**
	 * This is an overload rather than an override; like the other title setters, it only stores
	 * the title for onCreate.
	 */
	public void setTitle(String title) {
	    this.mTitle = title;
	}
	
    @Override
    public void setTitle(int title) {
        // Resolves the string resource at call time through the dialog's context.
        this.mTitle = getContext().getText(title);
    }
    
    @Override
    public void setTitle(CharSequence title) {
        this.mTitle = title;
    }
    
	@Override
	public void show() {
	   // Only delegates to the superclass; the first call triggers onCreate, which applies the
	   // stored configuration.
	   super.show();
	}
	
    /**
     * @Title: initBtn
     *
     */
    private void initBtn() {
        // Handles four cases. A lone positive or negative button gets BTN_MAX_WIDTH dp, zero
        // weight and horizontal centering. With both buttons, the layout params from the XML are
        // left unchanged. With neither, both buttons are GONE.
        boolean isPositiveBtnVisible = mPositiveBtnVisibility == View.VISIBLE;
        boolean isNegativeBtnVisible = mNegativeBtnVisibility == View.VISIBLE;
        // The casts require both buttons to sit directly inside a LinearLayout in
        // custom_alert_dialog.
        LinearLayout.LayoutParams positiveBtnParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        LinearLayout.LayoutParams negativeBtnParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        if (isPositiveBtnVisible && !isNegativeBtnVisible) {
            positiveBtnParams.width = DensityUtil.dipToPixel(BTN_MAX_WIDTH);
            positiveBtnParams.weight = 0;
            positiveBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.GONE);
        } else if (!isPositiveBtnVisible && isNegativeBtnVisible) {
            negativeBtnParams.width = DensityUtil.dipToPixel(BTN_MAX_WIDTH);
            negativeBtnParams.weight = 0;
            negativeBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.GONE);
        } else if (isNegativeBtnVisible && isPositiveBtnVisible) {
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        // The layout params were changed in place, so a new layout pass is requested for them to
        // take effect.
        positiveButton.requestLayout();
        negativeButton.requestLayout();
    }

    @Override
    public void setIcon(Drawable icon) {
        this.mIcon = icon;
    }

    @Override
    public void setIcon(int resId) {
        // Loads the drawable immediately; onCreate falls back to pop_list only when no icon was
        // stored.
        this.mIcon = getContext().getResources().getDrawable(resId);
    }
    
    /**
     * Inflates custom_dialog_list_item rows and shows each CharSequence in the row's dialog_item
     * text view.
     */
    private class DialogListAdapter extends ArrayAdapter<CharSequence> {
        final private LayoutInflater mInflater;
        public DialogListAdapter(Context context, CharSequence[] list){
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the ArrayAdapter default.
            super(context, 0, list);
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            CacheView cacheView = null;
            // A recycled row is reused; a row is inflated only when none is recycled.
            if(null == ret){
                ret = mInflater.inflate(R.layout.custom_dialog_list_item, null);
            }
            // The tag caches the text view lookup, so findViewById runs once per row view. The tag
            // is set again below so that freshly inflated rows keep their holder.
            cacheView = (CacheView)ret.getTag();
            if(null == cacheView){
                cacheView = new CacheView();
                cacheView.mItemText = (TextView)ret.findViewById(R.id.dialog_item);
            }
            cacheView.mItemText.setText(getItem(position));
            ret.setTag(cacheView);
            return ret;
        }
        
        private class CacheView {
            public TextView mItemText;
        }
    }

    /**
     * Only the Builder changes the mode, through setItems or setMessage.
     */
    private void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }
    
    /**
     * Keeps the given array reference, which onCreate reads when it builds the adapter.
     */
    public void setItems(CharSequence[] items) {
        this.mItems = items;
    }
    
    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
    }
    
    /**
     * Takes a View visibility constant; initBtn shows the button only for VISIBLE.
     */
    public void setPositiveBtnVisibility(int visibility) {
        this.mPositiveBtnVisibility = visibility;
    }
    
    public void setNegativeBtnVisibility(int visibility) {
        this.mNegativeBtnVisibility = visibility;
    }
    

    
    /**
     * Wraps one dialog created in the constructor. Each setter writes into that dialog, and show
     * returns the same instance, so all calls on one Builder act on a single dialog.
     */
    public static class Builder {
        private final Context mContext;
        private final CustomAlertDialog mMyAlertDialog;
        public Builder (Context context) {
            this.mContext = context;
            this.mMyAlertDialog = new CustomAlertDialog(context);
        }
        /**
         * set items of pop window
         * @Title: setItems
         * @param items
         * @param listener
         * @return Builder
         */
        public CustomAlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            // Switches the dialog to list mode. Whichever of setItems or setMessage runs last
            // decides the mode.
            mMyAlertDialog.setItems(items);
            // Being nested, the Builder writes the dialog's private listener field directly.
            mMyAlertDialog.mItemsListener = listener;
            mMyAlertDialog.setCurrentMode(MODE_LIST);
            return this;
        }

        /**
         * Unlike the item, message and button setters, this one and the title and icon setters
         * return void and cannot be chained.
         */
        public void setCancelable(boolean cancelable) {
            mMyAlertDialog.setCancelable(cancelable);
        }
        
        /**
         * set items by array
         * @Title: setItems
         * @param itemsId
         * @param listener
         * @return 
         * Builder
         */
        public CustomAlertDialog.Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // The string array resource is read through the Builder's context at call time.
            String[] items = mContext.getResources().getStringArray(itemsId);
            mMyAlertDialog.setItems(items);
            mMyAlertDialog.mItemsListener = listener;
            mMyAlertDialog.setCurrentMode(MODE_LIST);
            return this;
        }
        
        /**
         * set title of alert dialog
         * @Title: setTitle
         * @param titleId void
         */
        public void setTitle(int titleId) {
            mMyAlertDialog.setTitle(titleId);
        }
        
        public void setTitle(CharSequence title) {
            mMyAlertDialog.setTitle(title);
        }
        
        /**
         * set icon of alert dialog
         * @Title: setIcon
         * @param iconId void
         */
        public void setIcon(int iconId) {
            mMyAlertDialog.setIcon(iconId);
        }
        
        public void setIcon(Drawable icon) {
            mMyAlertDialog.setIcon(icon);
        }

        /**
         * set message of dialog
         * @Title: setMessage
         * @param message
         * @return Builder
         */
        public CustomAlertDialog.Builder setMessage(CharSequence message) {
            mMyAlertDialog.setMessage(message);
            // Switches to message mode, overriding any earlier setItems.
            mMyAlertDialog.setCurrentMode(MODE_MESSAGE);
            return this;
        }

        public CustomAlertDialog.Builder setMessage(int messageId) {
            mMyAlertDialog.setMessage(mContext.getText(messageId));
            mMyAlertDialog.setCurrentMode(MODE_MESSAGE);
            return this;
        }
        
        /**
         * Returns the dialog so the caller can dismiss it later.
         */
        public AlertDialog show() {
            mMyAlertDialog.show();
            return mMyAlertDialog;
        }
       
        
        public CustomAlertDialog.Builder setPositiveButton(int resID, DialogInterface.OnClickListener l) {
            // Resolves the text and delegates, so both overloads store the text, the listener and
            // the VISIBLE flag the same way.
            setPositiveButton(mContext.getText(resID), l);
            return this;
        }
    
        public CustomAlertDialog.Builder setPositiveButton(CharSequence btnText, DialogInterface.OnClickListener l) {
            mMyAlertDialog.mPositiveButtonText = btnText;
            mMyAlertDialog.mPositiveButtonListener = l;
            // Marking the button VISIBLE is what makes initBtn show it. Calling only
            // setNegativeButton therefore gives a single centered negative button.
            mMyAlertDialog.setPositiveBtnVisibility(View.VISIBLE);
            return this;
        }
        
        public CustomAlertDialog.Builder setNegativeButton(int resID, DialogInterface.OnClickListener l) {
            setNegativeButton(mContext.getText(resID), l);
            return this;
        }
        
        public CustomAlertDialog.Builder setNegativeButton(CharSequence btnText, DialogInterface.OnClickListener l) {
            mMyAlertDialog.mNegativeButtonText = btnText;
            mMyAlertDialog.mNegativeButtonListener = l;
            mMyAlertDialog.setNegativeBtnVisibility(View.VISIBLE);
            return this;
        }
    }
    
    /**
     * MODE_LIST is 0, which makes it the default value of mCurrentMode.
     */
    private static final int MODE_LIST = 0;
    private static final int MODE_MESSAGE = 1;
}
