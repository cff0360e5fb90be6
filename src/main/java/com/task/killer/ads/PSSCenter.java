/*
 * Connects the app to the promotion service library. onAppCreate sets up tracking, the icon and ad
 * images, and the debug flags. startPSService starts the service, either now or after a posted
 * delay, and broadcasts that the user opened the app. The quit dialog built here is shown when the
 * back key is pressed in BaseActivity. It takes its look from app resources and sends its buttons
 * to the top-app promotion, a browser page, or MainActivity.finishMain.
 */
package com.task.killer.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.taldatec.task.killer.R;
import com.service.promotion.SDKPlatform;
import com.service.promotion.service.PSServicesHelper;
import com.service.promotion.ui.quitpromote.NormalQuitDialog;
import com.service.promotion.ui.quitpromote.QuitDialogClickListener;
import com.service.promotion.util.apk.ApkUtil;
import com.service.promotion.util.log.LogHelper;
import com.service.promotion.util.tracker.PromotionTrackerHelper;
import com.task.killer.MainActivity;
import com.task.killer.core.BaseActivity;

/**
 * <pre>
 * PSS(Promotion Service SDK) Center.
 * </pre>
 *
 */
public class PSSCenter {

    /**
     * Registers the statistics tracker and the app icon and default ad drawables. It turns off
     * debug output in both the SDK and its logger, and passes false to setUseDophinTopApp.
     */
    public static void onAppCreate(Context context) {
        PromotionTrackerHelper.init(context, true);// statistics report
        PSServicesHelper.appInit(R.drawable.icon, R.drawable.ps_quit_promote_default_ad);// app init
        SDKPlatform.setDebug(false);
        LogHelper.setDebug(false);
        PSServicesHelper.setUseDophinTopApp(false);
    }

    public static void startPSService(final Activity activity, Handler handler, long delay) {
        // A null handler or a delay under 100 ms starts the service at once on the calling thread.
        // For example, a delay of 50 starts now, while 500 posts the start to run half a second
        // later on the handler's thread.
        if (handler != null && delay >= 100) {
            // post the start to the handler's thread, to run after the delay
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    PSServicesHelper.start(activity);
                }
            }, delay);
        } else {
            PSServicesHelper.start(activity);
        }
        // The broadcast goes out right away in both branches, so with a delay it is sent before
        // the service starts. Its extra carries this app's package name.
        Intent intent = new Intent("com.promotion.action.USER_LAUNCH_APP");
        intent.putExtra("keyExtraContent", ApkUtil.getPackageName(activity.getApplicationContext()));
        activity.sendBroadcast(intent);
    }

    /**
     * handle top app click event
     */
    public static void handleTopAppClick(Activity context, String themeType, boolean isNewMark) {
        PSServicesHelper.setTopAppThemeType(themeType);
        PSServicesHelper.handleTopAppClickEvent(context, isNewMark);
    }

    /**
     * Builds a new dialog on each call. The adapter's getters supply the title, text colours,
     * button and ad drawables from this app's resources, and the listener maps each click to an
     * action. Both cancel flags are true, so the dialog can be dismissed with back or by touching
     * outside it.
     */
    public static void showPSQuitDialog(final BaseActivity activity) {
        new NormalQuitDialog(activity, new NormalQuitDialog.NormalQuitDialogResourceAdapter() {

            @Override
            public boolean outsidecancelable() {
                return true;
            }

            @Override
            public int getTitleBgResId() {
                return R.drawable.ps_quit_promote_title_bg;
            }

            @Override
            public int getTextColor() {
                return activity.getResources().getColor(R.color.ps_text_color);
            }

            @Override
            public int getMiddleBtnTextColor() {
                return activity.getResources().getColor(R.color.ps_text_color);
            }

            @Override
            public String getRightButtonText() {
                return activity.getString(R.string.ps_right_btn_text);
            }

            @Override
            public int getRightButtonBgResId() {
                return R.drawable.ps_quit_promote_right_btn;
            }

            @Override
            public String getMiddleButtonText() {
                // No main text is given for the middle button; only its reserve text and the two
                // middle backgrounds below are set.
                return null;
            }

            @Override
            public String getMiddleButtonReserveText() {
                return activity.getString(R.string.ps_middle_btn_reserve_text);
            }

            @Override
            public int getMiddleButtonReserveBgResId() {
                return R.drawable.ps_quit_promote_middle_btn;
            }

            @Override
            public int getMiddleButtonBgResId() {
                return R.drawable.ps_quit_promote_middle_btn;
            }

            @Override
            public String getLeftButtonText() {
                return activity.getString(R.string.ps_left_btn_text);
            }

            @Override
            public int getLeftButtonBgResId() {
                return R.drawable.ps_quit_promote_left_btn;
            }

            @Override
            public int getDefaultAdResourceId() {
                return R.drawable.ps_quit_promote_default_ad;
            }

            @Override
            public int getCenterAdBgResId() {
                return R.drawable.ps_quit_promote_middle_bg;
            }

            @Override
            public boolean cancelable() {
                return true;
            }
        }, new QuitDialogClickListener() {

            @Override
            public void onRightBtnClick() {
                // The right button opens the top-app promotion with the "black" theme and no new
                // mark.
                handleTopAppClick(activity, "black", false);
            }

            @Override
            public void onMiddleReserveClick() {
                // Both reserve clicks open the same page through openBrowser. That helper starts a
                // new task and shows a toast when no browser can handle the link.
                BaseActivity.openBrowser(activity, "http://m.promo-site.example");
            }

            @Override
            public void onLeftBtnClick() {
                // A static call, so it works from whichever BaseActivity showed the dialog.
                MainActivity.finishMain();
            }

            @Override
            public void onCenterAdsReserveClick() {
                BaseActivity.openBrowser(activity, "http://m.promo-site.example");
            }
        }).show();
    }
}
