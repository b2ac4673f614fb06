/*
 * Shows a fixed heading and the uid extra; an absent extra prints as null.
 */
package com.chat.uikit.user;

import com.chat.base.base.PlainActivity;

public class UserDetailActivity extends PlainActivity {
    @Override
    protected String describe() {
        return "用户详情\nUID: " + getIntent().getStringExtra("uid");
    }
}
