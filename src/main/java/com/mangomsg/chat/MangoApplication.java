/*
 * At start-up, opens the preferences, then runs SettingsManager's set-up only once the agreement
 * flag has been cleared.
 */
package com.mangomsg.chat;

import android.app.Application;

import com.chat.base.config.WKSharedPreferencesUtil;

import settings.SettingsManager;

public class MangoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because getBoolean below reads the preferences.
        WKSharedPreferencesUtil.getInstance().init(this);
        // Before agreement the set-up waits for MainActivity's dialog.
        if (!WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog")) {
            // An unset flag reads true, so a fresh install does not reach this point.
            SettingsManager settings = SettingsManager.getInstance();
            settings.initialize(settings.getInitConfig(), settings.getInitOptions());
        }
    }
}
