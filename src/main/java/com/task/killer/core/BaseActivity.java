/*
 * Base for the app's screens. Each instance joins a static list on create and leaves it on
 * destroy, so quitAllActivies can finish every open screen and then kill the process. Start and
 * stop open and close an analytics session. The back key shows the promotion quit dialog unless
 * MainActivity reports a tip on screen. The ResourceFinder methods look resources up by name at
 * runtime, and the static helpers resolve app names, icons and versions through PackageManager and
 * start browser, market, share, settings and launch intents.
 */
package com.task.killer.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.utils.DensityUtil;
import com.google.utils.ImageUtil;
import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.MainActivity;
import com.task.killer.ads.Flurry;
import com.task.killer.ads.PSSCenter;
import com.task.killer.database.DataManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.utils.ToastUtil;

import java.util.ArrayList;

public abstract class BaseActivity extends Activity implements ResourceFinder {

    private final String TAG = BaseActivity.class.getSimpleName();

    private final static String TYPE_TEXT_PLAIN = "text/plain";

    /**
     * Icon side in pixels, computed from 48 dp once when the class loads; getAppIcon scales every
     * icon to this square.
     */
    private static final int DEFAULT_ICON_SIZE = DensityUtil.dipToPixel(48);

    /**
     * Shared by all subclasses and holds strong references to open activities. It is null before
     * the first onCreate and again after quitAllActivies.
     */
    private static ArrayList<Activity> sInstances;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the window background drawable, so layouts must paint their own background.
        getWindow().setBackgroundDrawable(null);
        addInstances(this);

    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public void setContentView(View view) {
        super.setContentView(view);
    }

    /**
     * Creates the list lazily, so it is rebuilt by the next onCreate after quitAllActivies has set
     * it to null.
     */
    private void addInstances(Activity activity) {
        if (sInstances == null) {
            sInstances = new ArrayList<Activity>();
        }
        sInstances.add(activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Flurry.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // Takes this activity out of the shared list before the superclass teardown runs.
        removeThisInstance();
        System.gc();
        super.onDestroy();
    }

    /**
     * Removes this activity from the shared list and finishes it. Does nothing once
     * quitAllActivies has cleared the list to null, or once this activity has been removed.
     */
    public void removeThisInstance() {
        if (null != sInstances) {
            int index = sInstances.indexOf(this);
            if (index >= 0) {
                Activity activity = sInstances.remove(index);
                activity.finish();
            }
        }
    }

    /**
     * Finishes every listed activity, then empties and nulls the list and kills this process. When
     * the list is already null it does nothing, so it does not kill the process; an empty but
     * non-null list still reaches the kill.
     */
    public static void quitAllActivies() {
        if (null != sInstances) {
            int size = sInstances.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Activity current = sInstances.get(i);
                    current.finish();
                }
                sInstances.clear();
            }
            // After this, removeThisInstance does nothing for the activities just finished.
            sInstances = null;
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Adds the package only if it is not already ignored. Both paths show a toast with the app's
     * label, which is empty if the package is not installed.
     */
    public void addToIgnoreList(String packageName) {
        DataManager dataManager = DataManager.getInstance(getBaseContext());
        if (!dataManager.isPackageIgnored(packageName)) {
            dataManager.addIgnorePackage(packageName);
            String successTips = getString(R.string.ignore_success,
                    getAppName(getBaseContext(), packageName));
            ToastUtil.showToast(getBaseContext(), successTips);
        } else {
            String successTips = getString(R.string.already_ignore,
                    getAppName(getBaseContext(), packageName));
            ToastUtil.showToast(getBaseContext(), successTips);
        }
    }

    public void showAppDetail(String packageName) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            // The settings details screen is reached in three ways by platform level: a package:
            // URI on Gingerbread and later, a "pkg" extra on Froyo, and an older component with a
            // different extra name before that.
            if (SystemManager.isGingerbreadOrlater()) {
                intent.setClassName("com.android.settings",
                        "com.android.settings.applications.InstalledAppDetails");
                intent.setData(Uri.fromParts("package", packageName, null));
            } else if (SystemManager.isFroyoOrLater()) {
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", packageName);
            } else {
                intent.setComponent(ComponentName
                        .unflattenFromString("com.android.settings/.InstalledAppDetails"));
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            }
            startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
            ToastUtil.showToast(getBaseContext(), R.string.show_detail_error);
        }
    }

    /**
     * Back is always consumed and never reaches the default handler, so it never finishes the
     * activity directly. It shows the quit dialog, or does nothing while either MainActivity tip
     * is visible.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!MainActivity.isShakeTipsVisible() && !MainActivity.isIndicatorTipsVisible()) {
                PSSCenter.showPSQuitDialog(this);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // ===========================================================
    // Methods for/from ResourceFinder
    // ===========================================================

    @Override
    public int findColorIdByName(String colorName) {
        int id = -1;
        try {
            // getIdentifier returns 0 for an unknown name rather than throwing, so callers usually
            // get 0 on failure; -1 appears only if the lookup itself throws. The same holds for
            // each lookup below.
            id = getResources().getIdentifier(colorName, "color", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Color resource '" + colorName
                    + "' not found,please be sure it is exist !");
        }
        return id;
    }

    @Override
    public int findDrawableIdByName(String drawableName) {
        int id = -1;
        try {
            id = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Drawable resource '" + drawableName
                    + "' not found,please be sure this drawable is in drawable file");
        }
        return id;
    }

    @Override
    public int findLayoutIdByName(String layoutName) {
        int id = -1;
        try {
            id = getResources().getIdentifier(layoutName, "layout", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Layout resource '" + layoutName
                    + ".xml' not found,please be sure it has been add to your layout folder!");
        }
        return id;
    }

    public int findPluralsId(String pluralsName) {
        int id = -1;
        try {
            id = getResources().getIdentifier(pluralsName, "plurals", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Plurals resource '" + pluralsName
                    + "' not found,please be sure it has been add to string files!");
        }
        return id;
    }

    @Override
    public int findStringIdByName(String stringName) {
        int id = -1;
        try {
            id = getResources().getIdentifier(stringName, "string", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "String resource '" + stringName
                    + "' not found,please be sure this string is in strings.xml file");
        }
        return id;
    }

    public View findViewByName(String viewName) {
        // Uses whatever id findViewIdByName returns, including its 0 or -1 failure values.
        int viewId = findViewIdByName(viewName);
        return findViewById(viewId);
    }

    @Override
    public int findViewIdByName(String idName) {
        int id = -1;
        try {
            id = getResources().getIdentifier(idName, "id", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Component resource '" + idName
                    + "' not found,please be sure this component is in your layout file");
        }
        return id;
    }

    @Override
    public Drawable getDrawable(String drawableName) {
        // Resources.getDrawable throws Resources.NotFoundException for an id that does not
        // resolve, so an unknown name fails here instead of returning null; getColor and the
        // string getters below behave the same way.
        return getResources().getDrawable(findDrawableIdByName(drawableName));
    }

    public int getColor(String name) {
        return getResources().getColor(findColorIdByName(name));
    }

    public String getQuantityString(String pluralsName, int quantity, Object... formatArgs) {
        // quantity picks the plural form, and formatArgs fill its placeholders.
        return getResources().getQuantityString(findPluralsId(pluralsName), quantity, formatArgs);
    }

    @Override
    public String getString(String stringName) {
        return getString(findStringIdByName(stringName));
    }

    @Override
    public String getString(String stringName, Object... formatArgs) {
        // Formats the raw resource text with String.format, so placeholders use Java format
        // syntax, e.g. "%1$s".
        return String.format(getString(findStringIdByName(stringName)), formatArgs);
    }

    @Override
    public CharSequence getText(String stringName) {
        int stringId = findStringIdByName(stringName);
        return getText(stringId);
    }

    @Override
    public int[] findStyleableIdByName(String styleableName) {
        int[] ids = null;
        try {
            // Styleables are not runtime resources, so the array is read from the generated R class.
            ids = (int[]) Class.forName(getPackageName() + ".R$styleable").getField(styleableName).get(null);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Stylea resource '" + styleableName
                    + "' not found,please be sure it is exist !");
        }
        // The failure value here is null rather than -1, because the result is an array read by
        // reflection.
        return ids;
    }

    @Override
    public int findStyleByName(String styleName) {
        int id = -1;
        try {
            id = getResources().getIdentifier(styleName, "style", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "Style resource '" + styleName
                    + "' not found,please be sure this style is in your layout file");
        }
        return id;
    }

    /**
     * Reads this app's own package info, so the -1 branch is only a fallback. The finally block
     * asks for garbage collection whether or not the method returned normally.
     */
    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = context.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(name, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        } finally {
            System.gc();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. If no app can
     * handle the link, the user sees a long toast instead.
     */
    public static void openBrowser(Context context, String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Toast.makeText(context, R.string.msg_browser_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lookup as getVersionCode, with an empty string as the fallback.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = context.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(name, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        } finally {
            System.gc();
        }
    }

    /**
     * 启动某个应用
     */

    public static boolean launchApp(Context context, String pkgName) {
        // Returns false both when getLaunchIntentForPackage gives null (the package is not
        // installed or has no launcher entry) and when starting it throws; only the throw shows a
        // toast.
        boolean launched = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                launched = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            launched = false;
            ToastUtil.showToast(context, R.string.switch_to_error);
        }
        return launched;
    }

    /**
     * 打开评分页面
     */
    public static void openRatingPage(Context context) {
        try {
            Intent rateIntent = new Intent("android.intent.action.VIEW");
            // market: URI for this app. If no store app can open it, the failure is only logged
            // and the user sees nothing.
            rateIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * The subject is formatted with the app label, and the body with the label and the package
     * name. The send intent is started directly, with no chooser wrapped around it.
     */
    public static void shareApp(Context context) {
        try {
            String appName = getAppName(context, context.getPackageName());
            String title = context.getString(R.string.share_title, appName);
            String body = context.getString(R.string.share_body, appName, context.getPackageName());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(TYPE_TEXT_PLAIN);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * Returns the app's label, or an empty string when the package is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        String name = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            name = applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        } finally {
            System.gc();
        }
        return name;
    }

    /**
     * Returns null when the package is missing. Otherwise the icon is drawn into a bitmap and
     * scaled, without filtering, to a DEFAULT_ICON_SIZE square.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            Drawable temp = applicationInfo.loadIcon(packageManager);

            Bitmap bitmap = Bitmap.createScaledBitmap(ImageUtil.drawableToBitmap(temp),
                    DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, false);
            icon = ImageUtil.bitmapToDrawable(bitmap);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        } finally {
            System.gc();
        }
        return icon;
    }

    /**
     * Each screen supplies its own handling; nothing in this class calls it.
     */
    public abstract void onMemoryRefresh();
}
