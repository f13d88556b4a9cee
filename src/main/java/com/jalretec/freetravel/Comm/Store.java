/*
 * Persists the user's chosen language code in the app's default SharedPreferences under the key
 * "language" and reads it back.
 */
package com.jalretec.freetravel.Comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Store {

    /**
     * 保存设置语言
     */
    @SuppressLint("ApplySharedPref")
    public static void setLanguageLocal(Context context, String lang) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("language", lang);
        // commit() writes synchronously, so a read right after this call already sees the new
        // value.
        editor.commit();
    }

    /**
     * 获取保存语言
     */
    public static String getLanguageLocal(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Before any save has happened, "zh-cn" is returned.
        return sp.getString("language", "zh-cn");
    }

}
