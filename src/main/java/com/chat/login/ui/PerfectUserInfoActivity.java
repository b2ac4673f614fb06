/*
 * Shows a fixed heading and the stored uid, which is empty before any login.
 */
package com.chat.login.ui;

import com.chat.base.base.PlainActivity;
import com.chat.base.config.UserSession;

public class PerfectUserInfoActivity extends PlainActivity {
    @Override
    protected String describe() {
        return "完善个人资料\nUID: " + UserSession.getInstance().getUid();
    }
}
