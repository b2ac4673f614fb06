/*
 * A span listener that opens privacy_policy.html under webBaseUrl in WorkplaceWebActivity, which
 * shows it only if the joined address is https with a host.
 */
package com.test.demo2

import android.content.Intent
import android.view.View

import com.chat.base.config.AppConfig
import com.chat.base.ui.components.NormalClickableSpan
import com.chat.uikit.workplace.WorkplaceWebActivity

/** Opens the privacy policy page, as the agreement link opens the user agreement. */
class PrivacyPolicyClickListener : NormalClickableSpan.SpanClickListener {
    override fun onClick(widget: View) {
        widget.context.startActivity(
            Intent(widget.context, WorkplaceWebActivity::class.java)
                .putExtra("url", AppConfig.webBaseUrl + "privacy_policy.html")
        )
    }
}
