/*
 * Shows a fixed heading and the int from extra, which is 0 when absent.
 */
package com.chat.login.ui;

import com.chat.base.base.PlainActivity;

public class WKLoginActivity extends PlainActivity {
    @Override
    protected String describe() {
        return "登录\nfrom: " + getIntent().getIntExtra("from", 0);
    }
}
