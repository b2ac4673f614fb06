/*
 * Wraps the private wk_config preferences file as a single shared instance. init must be given a
 * Context before any get or put, since each of them reads the preferences field; MangoApplication
 * does this first in onCreate. Writes use apply, so a read made just after sees the new value.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

public class WKSharedPreferencesUtil {
    private static final WKSharedPreferencesUtil instance = new WKSharedPreferencesUtil();
    private SharedPreferences preferences;

    public static WKSharedPreferencesUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("wk_config", Context.MODE_PRIVATE);
    }

    /** A flag never written reads true, so what it guards shows until it is cleared. */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, true);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
