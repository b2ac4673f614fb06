/*
 * Renders a USDT transfer or red-packet chat bubble, then fetches the order's status from the
 * wallet API and writes the result into the status text. Each bind stores a fresh token object in
 * the status view's tag. Every later step compares against that token by identity, so replies for
 * a recycled view that now shows another message are dropped. OkHttp callbacks hand their text to
 * showStatus, which switches to the UI thread. While the view stays attached and bound to the same
 * message, showStatus queues another query 15 seconds later, so the status keeps polling. Tapping
 * the bubble opens MangoWalletActivity with the order and channel identifiers.
 */
package com.chat.uikit.wallet

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.chat.base.config.AppConfig
import com.chat.base.config.UserSession
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.views.BubbleLayout

import java.io.IOException
import java.util.concurrent.TimeUnit

import com.mangomsg.chat.R

import chatmsg.ChatMessageItem

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class MangoWalletProvider : WKChatBaseProvider() {
    /**
     * Redirects are not followed, so a 3xx reply reaches onResponse as a non-successful response
     * and shows the unverified label. Each call, including reading the body, is capped at 10
     * seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    override fun getChatViewItem(parentContext: ViewGroup, chatIteMsgFromType: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context).inflate(R.layout.chat_item_wallet, parentContext, false)
    }

    override fun resetCellBackground(
        baseViewHolder: View,
        msg: ChatMessageItem,
        chatIteMsgFromType: WKChatIteMsgFromType
    ) {
        super.resetCellBackground(baseViewHolder, msg, chatIteMsgFromType)
        // The bubble shape depends on the neighbouring messages, so it is recomputed on every
        // reset rather than fixed at inflation.
        baseViewHolder.findViewById<BubbleLayout>(R.id.contentLayout)
            .setBubbleType(getBubbleType(msg.previousMsg, msg.wkMsg, msg.nextMsg), chatIteMsgFromType, getItemViewType())
    }

    override fun getItemViewType(): Int = 9802

    override fun resetCellListener(
        position: Int,
        baseViewHolder: View,
        msg: ChatMessageItem,
        chatIteMsgFromType: WKChatIteMsgFromType
    ) {
        super.resetCellListener(position, baseViewHolder, msg, chatIteMsgFromType)
        setBubbleListeners(baseViewHolder.findViewById(R.id.contentLayout), msg)
    }

    override fun setData(
        position: Int,
        baseViewHolder: View,
        msg: ChatMessageItem,
        chatIteMsgFromType: WKChatIteMsgFromType
    ) {
        // Precondition: this provider must only be bound to messages whose content is
        // MangoWalletContent, otherwise the cast throws.
        val message = msg.wkMsg.baseContentMsgModel as MangoWalletContent
        baseViewHolder.findViewById<LinearLayout>(R.id.walletLayout).layoutParams.width =
            getViewWidth(chatIteMsgFromType, msg)
        baseViewHolder.findViewById<TextView>(R.id.titleTv).text =
            if (message.kind == "redpacket") "USDT 红包" else "USDT 好友转账"
        val status = baseViewHolder.findViewById<TextView>(R.id.statusTv)
        // A new identity-only object is created per bind. After the view is rebound, the tag no
        // longer matches, and any pending replies or polling for the old message stop.
        val statusToken = Any()
        status.tag = statusToken
        // An empty order_id shows the unsupported label, starts no fetch, and leaves the click
        // handler doing nothing.
        status.text = if (message.order_id.isEmpty()) "不支持的资金消息" else "金额及状态尚未核验 →"
        if (message.order_id.isNotEmpty()) fetchOrderStatus(status, statusToken, msg, message.order_id)
        resetCellBackground(baseViewHolder, msg, chatIteMsgFromType)
        // The listener is replaced on every bind so it captures this message's order and channel,
        // not those of a previous occupant of the recycled view.
        baseViewHolder.findViewById<View>(R.id.contentLayout).setOnClickListener {
            if (message.order_id.isNotEmpty()) context.startActivity(
                Intent(context, MangoWalletActivity::class.java)
                    .putExtra("order_id", message.order_id)
                    .putExtra("channel_id", msg.wkMsg.channelID)
                    .putExtra("channel_type", msg.wkMsg.channelType.toInt())
                    .putExtra("sender_uid", msg.wkMsg.fromUID)
            )
        }
    }

    private fun fetchOrderStatus(status: TextView, statusToken: Any, msg: ChatMessageItem, orderID: String) {
        // This guard also covers polling calls that arrive after the view was rebound.
        if (status.tag !== statusToken) return
        // An unparseable base URL ends the query silently, leaving the placeholder text and
        // scheduling no retry.
        val baseURL = AppConfig.apiBaseUrl.toHttpUrlOrNull() ?: return
        val endpoint = baseURL.resolve("wallet/chat/orders/${Uri.encode(orderID)}")?.newBuilder() ?: return
        val url = endpoint.addQueryParameter("channel_id", msg.wkMsg.channelID)
            .addQueryParameter("channel_type", msg.wkMsg.channelType.toString())
            .addQueryParameter("sender_uid", msg.wkMsg.fromUID)
            .build()
        // enqueue delivers the result on an OkHttp worker thread, which is why the callback never
        // touches the view directly.
        httpClient.newCall(
            Request.Builder().url(url)
                .header("token", UserSession.getInstance().getToken())
                .header("Cache-Control", "no-store")
                .build()
        ).enqueue(OrderStatusCallback(status, statusToken, this, msg, orderID))
    }

    /**
     * Carries everything showStatus needs, both to display the outcome and to schedule the next
     * query for the same order.
     */
    private class OrderStatusCallback(
        private val status: TextView,
        private val statusToken: Any,
        private val provider: MangoWalletProvider,
        private val msg: ChatMessageItem,
        private val orderID: String
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            showStatus(status, statusToken, provider, msg, orderID, "状态未核验 · 打开重新查询 →")
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                try {
                    // A missing body parses as an empty object, which then fails the id check. A
                    // body that is not JSON throws and lands in the catch block.
                    val envelope = JSONObject(response.body?.string() ?: "{}")
                    // The reply must be successful and echo the requested order ID. Otherwise
                    // nothing from it is shown.
                    if (!response.isSuccessful || envelope.optString("id") != orderID) {
                        showStatus(status, statusToken, provider, msg, orderID, "状态未核验 · 打开重新查询 →")
                        return
                    }
                    // Known statuses map to a label, and unknown ones fall back to the raw value.
                    // For example, "claimed" shows the claimed label, while "pending" shows
                    // "pending" as is.
                    val label = mapOf(
                        "held" to "待领取",
                        "claimed" to "已领取",
                        "rejected" to "已退回",
                        "expired" to "已过期退款",
                        "refunded" to "已退款"
                    )[envelope.optString("status")] ?: envelope.optString("status")
                    // getString throws if "amount" is absent, which turns the whole reply into the
                    // unverified label. With amount "5.00" and status "held", the text reads "5.00
                    // USDT · " followed by the held label.
                    showStatus(status, statusToken, provider, msg, orderID, "${envelope.getString("amount")} USDT · $label\n打开核对详情 →")
                } catch (e: Exception) {
                    showStatus(status, statusToken, provider, msg, orderID, "状态未核验 · 打开重新查询 →")
                }
            }
        }
    }

    companion object {
        private fun showStatus(
            status: TextView,
            statusToken: Any,
            provider: MangoWalletProvider,
            msg: ChatMessageItem,
            orderID: String,
            label: String
        ) {
            // Callers run on OkHttp threads, and post moves the view work onto the UI thread.
            status.post {
                // The tag is checked again here because the view may have been rebound while this
                // runnable waited in the queue.
                if (status.tag !== statusToken) return@post
                status.text = label
                // A detached view keeps the last text but starts no further polling.
                if (!status.isAttachedToWindow) return@post
                // Query the order again while the view is still bound to the same message
                status.postDelayed({
                    // Every outcome, whether success, failure or mismatch, reaches this point, so
                    // querying repeats every 15 seconds until the view detaches or is rebound.
                    if (status.isAttachedToWindow && status.tag === statusToken) {
                        provider.fetchOrderStatus(status, statusToken, msg, orderID)
                    }
                }, 15_000)
            }
        }
    }
}
