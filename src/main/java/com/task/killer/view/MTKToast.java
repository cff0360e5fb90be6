/*
 * A Toast whose view is the custom layout_mtk_toast layout instead of the platform default.
 * makeMTKText inflates that layout, writes the text into its MTKToastTextView, and attaches the
 * view and duration. The makeText statics hide Toast's versions, so calls made through this class
 * also get the custom look. The setText overrides look up the TextView in the attached view, so
 * they only work after a factory has set that view.
 */
package com.task.killer.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatec.task.killer.R;

public class MTKToast extends Toast {
    public MTKToast(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence s) {
        TextView textView = (TextView) getView().findViewById(R.id.MTKToastTextView);
        textView.setText(s);
    }

    @Override
    public void setText(int resId) {
        TextView textView = (TextView) getView().findViewById(R.id.MTKToastTextView);
        textView.setText(resId);
    }

    /**
     * Calling through MTKToast.makeText returns the custom toast, while calls made through the
     * Toast class still use the platform version.
     */
    public static Toast makeText(Context context, int resId,
            int duration) throws Resources.NotFoundException {
        return makeMTKText(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text,
            int duration) {
        return makeMTKText(context, text, duration);
    }

    public static MTKToast makeMTKText(Context context, CharSequence text,
            int duration) {
        MTKToast result = new MTKToast(context);
        LayoutInflater inf = LayoutInflater.from(context);
        View v = inf.inflate(R.layout.layout_mtk_toast, null);

        TextView tv = (TextView) v.findViewById(R.id.MTKToastTextView);
        tv.setText(text);

        result.setView(v);

        result.setDuration(duration);

        return result;
    }

    public static MTKToast makeMTKText(Context context, int resId, int duration) {
        // getText keeps any styling in the string resource, unlike getString.
        return makeMTKText(context, context.getResources().getText(resId),
                duration);
    }
}
