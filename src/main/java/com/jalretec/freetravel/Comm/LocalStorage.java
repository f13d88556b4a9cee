package com.jalretec.freetravel.Comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 本地存储
 * Keeps small values in the app-wide default preferences file, as Store does; commit() writes
 * synchronously.
 */
@SuppressLint("ApplySharedPref")
public class LocalStorage {

    /**
     * null when nothing is stored under the key
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    /**
     * false when nothing is stored under the key
     */
    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void set(Context context, String key, String value) {
        // commit() blocks until written, so a read right after this, even from another component,
        // sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void set(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * After removal, getString gives null and getBoolean false again, the same as a key never set.
     */
    public static void rm(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }
}
