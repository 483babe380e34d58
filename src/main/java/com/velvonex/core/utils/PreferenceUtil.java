/*
 * Reads and writes single values in one private SharedPreferences file that holds every SDK key.
 * Writes use apply, so they reach disk without blocking the caller and are visible at once to
 * reads in this process.
 */
package com.velvonex.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences, one file for all keys.
 */
public class PreferenceUtil {

    private static final String NAME = "velvonex_sdk";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static boolean getBoolean(Context context, String key) {
        // Absent keys read as false here, as 0 from getInt and as "" from getString.
        return getBoolean(context, key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
