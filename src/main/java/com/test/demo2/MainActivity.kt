/*
 * Decides where the app goes at launch. If the stored show_agreement_dialog flag is true, it first
 * shows a user-agreement dialog whose agreement and privacy phrases are clickable. Accepting
 * clears the flag, initializes SettingsManager and routes onward, while declining closes the
 * activity. Routing chooses profile completion, login or the main tabs from the session token, the
 * user's name and the IM RSA public key, and then this activity finishes itself.
 */
package com.test.demo2

import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat

import com.chat.base.base.WKBaseActivity
import com.chat.base.config.AppConfig
import com.chat.base.config.UserSession
import com.chat.base.config.WKSharedPreferencesUtil
import com.chat.base.ui.components.NormalClickableContent
import com.chat.base.ui.components.NormalClickableSpan
import com.chat.login.ui.PerfectUserInfoActivity
import com.chat.login.ui.WKLoginActivity
import com.chat.uikit.TabActivity
import com.xinbida.wukongim.WKIM

import settings.SettingsManager

import com.mangomsg.chat.R

import databinding.ActivityMainBinding

import dialog.DialogHelper

class MainActivity : WKBaseActivity<ActivityMainBinding>() {
    override fun getViewBinding(): ActivityMainBinding {
        return ActivityMainBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        // True means consent has not been given yet. It stays true until the accept branch writes
        // false.
        val notAgree = WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog")
        if (notAgree) {
            showAgreementDialog()
        } else {
            routeAfterLaunch()
        }
    }

    private fun showAgreementDialog() {
        val content = getString(R.string.dialog_content)
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(content)
        val agreement = getString(R.string.main_user_agreement)
        // Finds the agreement phrase inside the dialog text. The clickable span then covers the
        // six characters starting at that index.
        val indexAgreement: Int = content.indexOf(agreement, 0, false)
        spannableStringBuilder.setSpan(
            NormalClickableSpan(
                true,
                ContextCompat.getColor(this, R.color.blue),
                NormalClickableContent(
                    NormalClickableContent.NormalClickableTypes.Other,
                    ""
                ),
                object : NormalClickableSpan.SpanClickListener {
                    override fun onClick(widget: View) {
                        // Opens the agreement page relative to the configured web base URL.
                        showWebView(AppConfig.webBaseUrl + "user_agreement.html")
                    }
                }
            ),
            indexAgreement,
            indexAgreement + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privacy = getString(R.string.main_privacy_policy)
        // Same placement rule as the agreement link, but clicks go to PrivacyPolicyClickListener.
        val indexPrivacy: Int = content.indexOf(privacy, 0, false)
        spannableStringBuilder.setSpan(
            NormalClickableSpan(
                true,
                ContextCompat.getColor(this, R.color.blue),
                NormalClickableContent(
                    NormalClickableContent.NormalClickableTypes.Other,
                    ""
                ),
                PrivacyPolicyClickListener()
            ),
            indexPrivacy,
            indexPrivacy + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The callback index of 1 is treated as acceptance, and any other index closes the
        // activity without routing.
        DialogHelper.getInstance().showDialog(
            this,
            getString(R.string.dialog_title),
            spannableStringBuilder,
            false,
            getString(R.string.disagree),
            getString(R.string.agree),
            0,
            0
        ) { index ->
            if (index == 1) {
                // The flag is persisted before routing, so the next launch skips the dialog.
                // Settings are initialized only after consent, using the stored initConfig and
                // initOptions.
                WKSharedPreferencesUtil.getInstance().putBoolean("show_agreement_dialog", false)
                SettingsManager.getInstance()
                    .initialize(SettingsManager.getInstance().initConfig, SettingsManager.getInstance().initOptions)
                routeAfterLaunch()
            } else {
                finish()
            }
        }
    }

    private fun routeAfterLaunch() {
        // No token means the user is sent to login.
        if (!TextUtils.isEmpty(UserSession.getInstance().getToken())) {
            // A token with an empty user name goes to profile completion first.
            if (TextUtils.isEmpty(UserSession.getInstance().getUserInfo().name)) {
                val intent = Intent(this, PerfectUserInfoActivity::class.java)
                startActivity(intent)
            } else {
                val rsaPublicKey = WKIM.getInstance().cmdManager.rsaPublicKey
                // An empty RSA key forces login again despite a token. The caller's "from" extra
                // is forwarded, defaulting to 0.
                if (TextUtils.isEmpty(rsaPublicKey)) {
                    val intent = Intent(this, WKLoginActivity::class.java)
                    intent.putExtra("from", getIntent().getIntExtra("from", 0))
                    startActivity(intent)
                } else {
                    val intent = Intent(this, TabActivity::class.java)
                    startActivity(intent)
                }
            }
        } else {
            val intent = Intent(this, WKLoginActivity::class.java)
            intent.putExtra("from", getIntent().getIntExtra("from", 0))
            startActivity(intent)
        }
        // Runs on every branch, so this launch screen never stays on the back stack.
        finish()
    }
}
