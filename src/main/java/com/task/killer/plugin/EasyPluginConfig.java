/*
 * Reads and writes one boolean flag, whether to show a new mark, kept in a private
 * SharedPreferences file. Both methods return false instead of failing when given a null context.
 */
package com.task.killer.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 插件配置类
 */
public class EasyPluginConfig {
    private static final String PREF_FILE_NAME = "easy_plugin_config";

    private static final String KEY_IS_SHOW_NEWMARK = "is_show_newmark";
    private static final boolean DEFAULT_IS_SHOW_NEWMARK = false;

    private static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     *
     * @param context 上下文环境
     * @return 是否显示NewMark
     */
    public static boolean isShowNewMark(Context context){
        // Looks the preferences up twice. When the key was never written, the default false is
        // returned.
        return getPreferences(context) == null ? false
                :getPreferences(context).getBoolean(KEY_IS_SHOW_NEWMARK,
                DEFAULT_IS_SHOW_NEWMARK);
    }

    /**
     *
     * @param context 上下文环境
     * @param isShow 是否显示newmark
     * @return 是否保存成功
     */
    public static boolean SetShowNewMark(Context context,boolean isShow){
        // commit writes synchronously, so the result reports whether the flag reached storage, not
        // just the in-memory change.
        return context == null ?  false:getPreferences(context).edit().putBoolean(
                KEY_IS_SHOW_NEWMARK,isShow).commit();
    }


}
