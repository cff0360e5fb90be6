/*
 * Describes one running process for display and selection. The constructor looks the process name
 * up in a static table of launcher activities, built from PackageManager on first construction and
 * keyed by process name. A match supplies the ApplicationInfo that drives isSystemTask,
 * isGoodProcess and the lazily loaded title and icon. Callers fill in pid, importance, memory
 * usage and package list through setters. isPersistentApp is a separate static check on a
 * PackageInfo.
 */
package com.task.killer.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.utils.Formater;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class TaskInfo {

    /**
     * New tasks start out selected.
     */
    private boolean isCheck = true;

    private int id;

    private boolean isApplication = true;

    private ApplicationInfo mApplicationInfo;

    private String mProcessName;

    private int mImportance;

    private int mPid;

    private String [] mPkgList;

    private CharSequence mTitle;

    /**
     * A soft reference lets the system reclaim the icon under memory pressure; getIcon reloads it
     * once it is cleared.
     */
    private SoftReference<Drawable> mIcon;

    private long mMemoryUsage;

    private String mMemoryUsageText = "";

    private final PackageManager mPackageManager;

    private final ResolveInfo mResolveInfo;

    /** HashMap for all the LAUNCHER activity **/
    private static HashMap<String, ResolveInfo> APPS_TABLE;

    /**
     * initLaunchAppCache must run before the lookup, because APPS_TABLE stays null until the first
     * TaskInfo is built. A process with no launcher activity, or whose entry lacks application
     * info, is marked as not an application and keeps mApplicationInfo null.
     */
    public TaskInfo(Context context, String processName ) {

        mPackageManager = context.getPackageManager();
        initLaunchAppCache(context);

        mResolveInfo = APPS_TABLE.get(processName);
        if (mResolveInfo != null && mResolveInfo.activityInfo != null && mResolveInfo.activityInfo.applicationInfo != null) {
            mApplicationInfo = mResolveInfo.activityInfo.applicationInfo;
            isApplication = true;
        }else{
            isApplication = false;
        }
        mProcessName = processName;
    }

    /**
     * True only when application info is known and carries FLAG_SYSTEM; tasks without application
     * info count as non-system.
     */
    public boolean isSystemTask(){
        return (mApplicationInfo != null && ((mApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
    }


    /**
     * Two tasks are equal when their process names are equal, whatever their pid or other fields.
     */
    public boolean equals(Object o){
        boolean equals = false;
        if(o != null){
            if(o instanceof TaskInfo){
                TaskInfo item = (TaskInfo)o;
                equals = item.getProcessName().equals(getProcessName());
            }
        }
        return equals;
    }

    /**
     * True exactly when mApplicationInfo is set, either by the launcher lookup or through
     * setApplicationInfo.
     */
    public boolean isGoodProcess() {
        boolean good = false;
        if (mApplicationInfo != null) {
            good = true;
        }
        return good;
    }


    /**
     * Built once and then reused by every later instance, so apps installed after the first build
     * are not found. Entries without activity info or package name are skipped. When two launcher
     * activities share a process name, the later one in the query result replaces the earlier.
     */
    private void initLaunchAppCache(Context context){
        if(APPS_TABLE == null){
            APPS_TABLE = new HashMap<String, ResolveInfo>();
            final PackageManager packageManager = context.getPackageManager();
            // Index all launcher activities by their process name
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
            int size = pkgAppsList.size();
            ResolveInfo info = null;
            for (int i = 0; i < size; i++) {
                info = pkgAppsList.get(i);
                if (info == null || info.activityInfo == null
                        || TextUtils.isEmpty(info.activityInfo.packageName))
                    continue;
                String processName = info.activityInfo.processName;
                APPS_TABLE.put(processName, info);
            }
        }
    }


    /**
     * Returns false for a null packageInfo. It checks FLAG_PERSISTENT on the package's application
     * info first. If that info is missing or lacks the flag, it scans each activity's application
     * info and stops at the first persistent one.
     */
    public static boolean isPersistentApp(PackageInfo packageInfo) {
        boolean result = false;
        if (packageInfo != null) {
            if (packageInfo.applicationInfo != null
                    && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) == ApplicationInfo.FLAG_PERSISTENT) {
                result = true;
            }
            else if (packageInfo.activities != null) {
                int size = packageInfo.activities.length;
                ActivityInfo activityInfo = null;
                for (int i = 0; i < size; i++) {
                    activityInfo = packageInfo.activities[i];
                    if (activityInfo != null && activityInfo.applicationInfo != null
                            && (activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) == ApplicationInfo.FLAG_PERSISTENT) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Loads the label once and caches it, falling back to the process name when there is no
     * application info. Passing an empty title to setTitle makes the next call load it again.
     */
    public CharSequence getTitle() {
        if (TextUtils.isEmpty(mTitle)) {
            if(mApplicationInfo != null && mPackageManager != null){
                mTitle = mApplicationInfo.loadLabel(mPackageManager);
            }else{
                mTitle = getProcessName();
            }
        }
        return mTitle;
    }

    public void setTitle(CharSequence mTitle) {
        this.mTitle = mTitle;
    }

    /**
     * Reloads whenever the soft reference is empty. Without application info the drawable is null,
     * so the reference stays empty, and every call tries again and returns null.
     */
    public Drawable getIcon() {
        if(mIcon == null || mIcon.get() == null){
            Drawable drawable = null;
            if(mApplicationInfo != null && mPackageManager != null){
                drawable = mApplicationInfo.loadIcon(mPackageManager);

            }
            mIcon = new SoftReference<Drawable>(drawable);
        }
        return mIcon.get();
    }

    public void setIcon(Drawable mIcon) {
        this.mIcon = new SoftReference<Drawable>(mIcon);
    }

    public int getPid() {
        return mPid;
    }

    public void setPid(int processId) {
        this.mPid = processId;
    }

    public ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    public void setApplicationInfo(ApplicationInfo pApplicationInfo) {
        this.mApplicationInfo = pApplicationInfo;
    }



    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public void setProcessName(String processName) {
        this.mProcessName = processName;
    }

    public boolean isApplication() {
        return isApplication;
    }

    public void setApplication(boolean isApplication) {
        this.isApplication = isApplication;
    }

    public int getImportance() {
        return mImportance;
    }

    public void setImportance(int importance) {
        this.mImportance = importance;
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    public long getMemoryUsage() {
        return mMemoryUsage;
    }


    public void setMemoryUsage(long memUsage) {
        this.mMemoryUsage = memUsage;
    }


    /**
     * Formats the value once and caches the text, so a later setMemoryUsage does not change it.
     * Only an empty result is formatted again.
     */
    public String getMemoryUsageText() {
        if(TextUtils.isEmpty(mMemoryUsageText)){
            mMemoryUsageText = Formater.formatShortFileSize(getMemoryUsage());
        }
        return mMemoryUsageText;
    }
    public String [] getPkgList() {
        return mPkgList;
    }

    public void setPkgList(String [] pkgList) {
        this.mPkgList = pkgList;
    }
}
