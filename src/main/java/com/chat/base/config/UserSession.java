/*
 * Keeps the signed-in user's uid, token and name in WKSharedPreferencesUtil rather than in fields.
 * Every getter therefore reads the stored value afresh and sees a save at once. Before any save,
 * each getter yields an empty string. The preferences must be initialised before any call.
 */
package com.chat.base.config;

/**
 * The signed-in user, kept in shared preferences. save is what a login stores.
 */
public class UserSession {
    private static final UserSession instance = new UserSession();

    public static class UserInfo {
        public String name;
    }

    public static UserSession getInstance() {
        return instance;
    }

    public void save(String uid, String token, String name) {
        WKSharedPreferencesUtil prefs = WKSharedPreferencesUtil.getInstance();
        prefs.putString("uid", uid);
        prefs.putString("token", token);
        prefs.putString("name", name);
    }

    public String getToken() {
        return WKSharedPreferencesUtil.getInstance().getString("token");
    }

    public String getUid() {
        return WKSharedPreferencesUtil.getInstance().getString("uid");
    }

    public UserInfo getUserInfo() {
        // A fresh UserInfo on each call; changing it stores nothing.
        UserInfo info = new UserInfo();
        info.name = WKSharedPreferencesUtil.getInstance().getString("name");
        return info;
    }

    /** Changes when another user signs in. */
    public String getSessionKey() {
        return getUid();
    }

    /** Changes with every login, even of the same user. */
    public String getLoginKey() {
        return getToken();
    }
}
