/*
 * Builds a USDT wallet screen entirely in code: each page is drawn by clearing one vertical layout
 * and adding text, inputs and buttons, and each button either redraws locally or calls the wallet
 * API. Every call goes through request or executeRequest, which posts to "wallet/<path>" under the
 * configured API base with the session token and hands the parsed JSON to a callback on the UI
 * thread. A single busy flag serializes traffic: while a call is in flight, new calls, loaders and
 * button clicks are ignored, and it is cleared just before each callback so callbacks can chain
 * the next call. Fields such as capabilities, pendingKind, withdrawAddress, peerUid and the bill
 * filters carry state between pages and across the image and file pickers, whose results return
 * through onActivityResult. Payments run quote or intent, then a confirmation page, then PIN
 * authorization, then submission with the returned authorization string.
 */
package com.chat.uikit.wallet;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.config.AppConfig;
import com.chat.base.config.UserSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import theme.ThemeManager;

public class MangoWalletActivity extends AppCompatActivity {
    /**
     * Receives the parsed JSON value, a JSONObject or JSONArray depending on the endpoint; a
     * JSONException it throws is caught by handleResponse and shown as an invalid-data toast.
     */
    private interface ResponseCallback { void accept(Object data) throws JSONException; }
    /**
     * Redirects are not followed, so a 3xx reply reaches handleResponse as a non-2xx response and
     * is handled as an error; callTimeout bounds the whole call at 20 seconds, and onDestroy
     * cancels whatever is still queued.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).build();
    /**
     * busy is true from sending a call until its response or failure reaches the UI thread. alive
     * turns false in onDestroy so late results draw nothing. isolatedTest comes from config and
     * changes the page header and the deposit network accepted. pickerReturned lets the onResume
     * after a picker keep the current page.
     */
    private LinearLayout container; private boolean busy, alive = true, isolatedTest, pickerReturned;
    /**
     * Feature flags from the config response, read by isFeatureEnabled at the moment each gated
     * button is created; reset to empty on a network failure or a wallet_disabled reply, which
     * makes every gated button render disabled until config is loaded again.
     */
    private JSONObject capabilities = new JSONObject();
    /**
     * pendingKind must be set before the review or pay button is added, because addButton gates
     * those two by it. pendingDepositId and pendingScanKind remember which flow a picker belongs
     * to. requestKey is renewed each time the deposit address page is drawn, so repeated taps on
     * that page send the same key.
     */
    private String pendingKind = "", pendingDepositId = "", pendingScanKind = "", termsVersion = "", requestKey = "", withdrawAddress = "", peerUid = "";
    /**
     * Kept with withdrawAddress so that returning from the saved-address list or an image scan
     * rebuilds the withdrawal form with the amount already typed.
     */
    private String withdrawAmount = "";
    /**
     * An empty string means no filter; both values always come from kindCodes or statusCodes.
     */
    private String billKindFilter = "", billStatusFilter = "";
    /**
     * Unix seconds; 0 means unbounded. toTime is exclusive.
     */
    private long fromTime = 0, toTime = 0;
    /**
     * Bill rows collected across pages; replaced on a first-page load and appended to by "load
     * more".
     */
    private JSONArray bills = new JSONArray();

    /**
     * Parallel arrays: kindLabels[i] names kindCodes[i] and statusLabels[i] names statusCodes[i],
     * so each pair must stay the same length and order; index 0 is the empty "all" code, and
     * spinner positions map back to codes by index.
     */
    private static final String[] kindCodes = {"", "deposit", "withdrawal", "transfer", "redpacket"}, kindLabels = {"全部类型", "充值", "提现", "好友转账", "红包"}, statusCodes = {"", "held", "claimed", "refunded", "completed", "credited", "awaiting_review", "approved", "waiting_funds", "signing_locked", "signed", "broadcast_unknown", "confirming", "cancelled", "rejected", "failed", "reversed"}, statusLabels = {"全部状态", "待领取", "已领取", "已退回", "已完成", "已入账", "待审核", "已批准", "等待补款", "签名已锁定", "已签名", "结果未知", "确认中", "已取消", "已拒绝", "失败已退款", "已冲正"};
    @Override public void onCreate(Bundle state) {
        // FLAG_SECURE keeps the window out of screenshots, screen recordings and the recent-apps
        // preview.
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("钱包");
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(ThemeManager.isDarkMode() ? Color.rgb(24, 24, 24) : Color.rgb(245, 247, 246));
        // container is the only host that every page is drawn into; all add* helpers append to it.
        container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL); container.setPadding(dp(20), dp(16), dp(20), dp(32)); scroll.addView(container); setContentView(scroll);
        // Sets busy, so the onResume that follows creation does not start a second load.
        loadConfig();
    }

    /**
     * onCreate has already started loadConfig and set busy, so the first onResume after creation
     * skips a second load; later resumes refresh the wallet, except the one right after a picker's
     * result, which keeps the page that the result left.
     */
    @Override protected void onResume() { super.onResume(); if (pickerReturned) pickerReturned = false; else if (container != null && !busy) loadConfig(); }
    /**
     * alive is cleared before cancelling, so any result already posted to the UI thread is dropped
     * by handleResponse or fail.
     */
    @Override protected void onDestroy() { alive = false; client.dispatcher().cancelAll(); super.onDestroy(); }

    /**
     * Runs the start-up chain: config, then either a chat order passed in the intent or the
     * profile, then activation, a closed notice, or the balance. It is also the target of every
     * page's back/refresh button.
     */
    private void loadConfig() {
        if (busy) return;
        // The placeholder replaces the previous page first, so old balances are not left on screen
        // while the data is unverified.
        showPage("钱包数据尚未核验，请联网刷新。");
        request("config", null, response -> {
            JSONObject o = (JSONObject) response;
            isolatedTest = "isolated_test".equals(o.optString("environment"));
            capabilities = o.optJSONObject("capabilities"); if (capabilities == null) capabilities = new JSONObject();
            String orderId = getIntent().getStringExtra("order_id");
            // The extra is removed after its first use, so later refreshes and resumes show the
            // wallet instead of reopening the same order.
            if (orderId != null && !orderId.isEmpty()) { getIntent().removeExtra("order_id"); loadChatOrder(orderId); return; }
            // This nested call can start only because busy is cleared before the config callback
            // runs.
            request("profile", null, loaded -> {
                JSONObject profile = (JSONObject) loaded; termsVersion = profile.optString("terms_version");
                if ("not_open".equals(profile.optString("status"))) {
                    // The activation form needs both the entry and opening flags; otherwise a
                    // closed notice is shown.
                    if (capabilities.optBoolean("entry") && capabilities.optBoolean("opening")) showActivation(profile);
                    else { showPage("钱包尚未开放"); addText("新用户开户及资金操作暂未开放。当前不提供充值地址，请勿发送真实 USDT。"); }
                } else loadBalance();
            });
        });
    }

    /**
     * Shows a placeholder until the balance arrives; showWallet then starts the deposits, orders
     * and packets chain.
     */
    private void loadBalance() { if (busy) return; showPage("余额尚未核验，联网刷新后才能付款。"); request("balance", null, data -> showWallet((JSONObject) data)); }
    /**
     * True only when entry is on, emergency_paused is off and the feature's own flag is on.
     * "redpacket" is looked up under the key "packet", so with {entry:true, packet:true} and
     * pendingKind "redpacket" the pay button is enabled.
     */
    private boolean isFeatureEnabled(String feature) {
        return capabilities.optBoolean("entry") && !capabilities.optBoolean("emergency_paused")
            && capabilities.optBoolean("redpacket".equals(feature) ? "packet" : feature);
    }
    /**
     * Draws the balance card and the action buttons; the money buttons appear only for an active
     * wallet, while the receive code, addresses, bills and security buttons always appear.
     */
    private void showWallet(JSONObject wallet) {
        showPage("我的钱包"); showBalanceCard(wallet);
        if (capabilities.optBoolean("emergency_paused")) addText("资金操作已暂停，余额及账单仍可查询。");
        if ("active".equals(wallet.optString("status"))) {
            addButton("充值", this::loadDepositAddress);
            addButton("提现", this::startWithdrawal);
            addButton("好友转账", this::startTransfer);
            addButton("红包", this::startRedpacket);
            // Must come right after the four money buttons, because groupActions moves the last
            // four views added.
            groupActions();
        } else addText("钱包受限，仍可查看记录。");
        addButton("收款码", this::loadReceiveCode);
        addButton("常用地址", this::openSavedAddresses);
        addButton("账单", this::loadAllBills);
        addButton("支付安全", this::showSecurity);
        // Starts the chain deposits, orders, packets; each callback appends its section under this
        // page and issues the next call.
        request("deposits", null, data -> showDeposits((JSONArray) data));
    }

    /**
     * Maps a code to its label by position; unknown codes are shown raw. "held" is at index 1 and
     * becomes "待领取"; "x" is not found and stays "x".
     */
    private String labelFor(String value, String[] codes, String[] labels) {
        int i = Arrays.asList(codes).indexOf(value); return i < 0 ? value : labels[i];
    }
    private void loadAllBills() { loadBills("", false); }
    /**
     * Resets all four filters to their unbounded values and reloads the first page.
     */
    private void clearBillFilter() { billKindFilter = ""; billStatusFilter = ""; fromTime = 0; toTime = 0; loadAllBills(); }
    private void pickStartDate() { showDatePicker(false); }
    private void pickEndDate() { showDatePicker(true); }
    private void showDatePicker(final boolean end) {
        Calendar c = Calendar.getInstance();
        // The dialog opens on today's date; the month it passes back is zero-based, which
        // Calendar.set takes as is.
        new DatePickerDialog(this, (v, y, m, d) -> onDatePicked(end, v, y, m, d), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
    private void onDatePicked(boolean end, DatePicker v, int y, int m, int d) {
        // clear() zeroes the time fields, so the result is local midnight of the picked day.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(y, m, d);
        // The end bound is exclusive, so it points at the start of the following day.
        if (end) { c.add(Calendar.DATE, 1); toTime = c.getTimeInMillis() / 1000L; }
        else fromTime = c.getTimeInMillis() / 1000L;
        // A changed filter always reloads from the first page, dropping earlier pages.
        loadAllBills();
    }
    private void retryBills() { loadAllBills(); }
    /**
     * Draws a placeholder with a retry button first, so a failed query leaves a way to try again.
     */
    private void loadBills(String cursor, boolean append) {
        if (busy) return; showPage("账单尚未核验，正在查询…");
        addButton("重试账单查询", this::retryBills);
        // Every filter is always sent, with empty strings and zeros when unset; the cursor is
        // added only for later pages.
        request("bills?limit=25&kind=" + Uri.encode(billKindFilter) + "&status=" + Uri.encode(billStatusFilter) + "&from=" + fromTime + "&to=" + toTime + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor)), null, data -> {
            // append keeps rows already shown, so "load more" grows the list instead of replacing
            // it.
            JSONObject r = (JSONObject) data; if (!append) bills = new JSONArray();
            JSONArray result = r.getJSONArray("items");
            for (int i = 0; i < result.length(); i++) bills.put(result.getJSONObject(i));
            showPage("账单"); addText("可用和冻结变动分开显示；冻结不代表已经转出。");
            Spinner kind = new Spinner(this), status = new Spinner(this);
            kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, kindLabels));
            status.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statusLabels));
            // Restores the current filters in the spinners; the index is never -1 because the
            // filters only ever hold codes from these arrays.
            kind.setSelection(Arrays.asList(kindCodes).indexOf(billKindFilter)); status.setSelection(Arrays.asList(statusCodes).indexOf(billStatusFilter));
            container.addView(kind); container.addView(status);
            // The chosen codes take effect only when this button is tapped, not when a spinner
            // changes.
            addButton("查询账单", () -> { billKindFilter = kindCodes[kind.getSelectedItemPosition()]; billStatusFilter = statusCodes[status.getSelectedItemPosition()]; loadBills("", false); });
            addButton("起始日期" + (fromTime == 0 ? "：不限" : "：" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(fromTime * 1000))), this::pickStartDate);
            // toTime is exclusive, so one second is subtracted to show the last included day.
            addButton("截止日期" + (toTime == 0 ? "：不限" : "：" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date((toTime - 1) * 1000)) + "（含当日）"), this::pickEndDate);
            addButton("清除账单筛选", this::clearBillFilter);
            if (bills.length() == 0) addText("没有符合条件的账单");
            // Each row captures its own item, so tapping it opens that bill's detail.
            for (int i = 0; i < bills.length(); i++) { JSONObject item = bills.getJSONObject(i); addButton(labelFor(item.optString("kind"), kindCodes, kindLabels) + " · " + labelFor(item.optString("status"), statusCodes, statusLabels) + "\n可用 " + item.optString("available_delta") + " USDT · 冻结 " + item.optString("frozen_delta") + " USDT\n" + item.optString("business_id"), () -> openBill(item)); }
            // A non-empty next_cursor adds a button bound to that cursor; an absent one ends
            // paging.
            String next = r.optString("next_cursor"); if (!next.isEmpty()) addButton("加载更多账单", () -> loadMoreBills(next));
        });
    }
    private void loadMoreBills(String cursor) { loadBills(cursor, true); }
    private void openBill(JSONObject bill) { loadBill(bill.optString("id")); }
    /**
     * Fetches one bill by id and draws its amounts, time in local format, and identifiers.
     */
    private void loadBill(String id) {
        if (busy) return; showPage("账单详情尚未核验，正在查询…");
        // Known reversal event codes get a label; any other event code is shown raw.
        request("bills/" + Uri.encode(id), null, data -> { JSONObject b = (JSONObject) data; showPage("账单详情"); addText(labelFor(b.optString("kind"), kindCodes, kindLabels) + " · " + labelFor(b.optString("status"), statusCodes, statusLabels)); addText("本金 " + b.optString("principal") + " USDT\n手续费 " + b.optString("fee") + " USDT\n可用变动 " + b.optString("available_delta") + " USDT\n冻结变动 " + b.optString("frozen_delta") + " USDT"); addText("时间 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(b.optLong("created_at") * 1000)) + "\n资金订单 " + b.optString("business_id") + "\n账单编号 " + b.optString("id") + "\n资金事件 " + ("deposit_reversal".equals(b.optString("event")) ? "充值归属冲正" : "packet_reversal".equals(b.optString("event")) ? "红包纠错冲正" : "transfer_reversal".equals(b.optString("event")) ? "好友转账冲正" : b.optString("event")) + "\n网络 " + b.optString("network") + "\n目标地址 " + b.optString("destination") + "\n原始 TXID " + b.optString("txid")); addButton("返回账单列表", this::reloadBills); });
    }
    private void reloadBills() { loadAllBills(); }

    /**
     * Shown after a receive code resolves; the recipient is not charged or fixed until the
     * transfer form is filled and confirmed.
     */
    private void showRecipientInfo(Object info) {
        JSONObject r = (JSONObject) info; showPage("核对收款人"); addText(r.optString("name") + " · 芒果号 " + r.optString("short_no") + "\nUID " + r.optString("uid"));
        addText("填写金额并核对本次付款后，仍需验证支付密码；扫码不会直接扣款。");
        addButton("填写转账金额", () -> pickPeer(r));
    }
    /**
     * peerUid prefills the friend UID field in startFlow.
     */
    private void pickPeer(JSONObject r) { peerUid = r.optString("uid"); startFlow("transfer"); }

    private void openSavedAddresses() { loadSavedAddresses(false); }
    /**
     * choosing is true when entered from the withdrawal form and adds a "use this address" button
     * per entry. The add form is shared by every entry: edit only copies an entry into it, and
     * saving posts it.
     */
    private void loadSavedAddresses(boolean choosing) {
        if (busy) return; showPage("常用地址尚未核验，正在查询…");
        addButton("重试常用地址", () -> loadSavedAddresses(choosing));
        request("addresses", null, data -> {
            showPage("常用提现地址"); addText("新增、改名和移除都需要重新验证账号密码；保存地址不代表付款授权。");
            // One password field serves both saving and removing, and is cleared by either action.
            EditText label = addInput("地址名称", "", false); EditText address = addInput("TRON 提现地址", "", false); EditText password = addInput("修改地址用账号密码", "", true);
            addButton("保存常用地址", () -> saveAddress(password, address, label, choosing));
            JSONArray r = (JSONArray) data;
            if (r.length() == 0) addText("暂无常用地址");
            // Each entry's buttons capture that entry's own item.
            for (int i = 0; i < r.length(); i++) { JSONObject item = r.getJSONObject(i); addText(item.optString("label") + "\n" + item.optString("address") + " · " + item.optString("network")); if (choosing) addButton("使用此地址 · " + item.optString("label"), () -> useSavedAddress(item)); addButton("编辑名称 · " + item.optString("label"), () -> { label.setText(item.optString("label")); address.setText(item.optString("address")); }); addButton("移除地址 · " + item.optString("label"), () -> removeAddress(password, item, choosing)); }
        });
    }
    private void saveAddress(EditText password, EditText address, EditText label, boolean choosing) {
        // The password is copied and the field cleared before the call, so it does not stay on
        // screen whatever the result.
        String pin = password.getText().toString(); password.setText("");
        // On success the list is reloaded in the same choosing mode.
        request("addresses", jsonOf("address", address.getText().toString(), "label", label.getText().toString(), "password", pin), data -> loadSavedAddresses(choosing));
    }
    /**
     * withdrawAmount is left as saved when the withdrawal form was left, so the form reopens with
     * its amount.
     */
    private void useSavedAddress(JSONObject item) { withdrawAddress = item.optString("address"); startFlow("withdrawal"); }
    private void removeAddress(EditText password, JSONObject item, boolean choosing) {
        String pin = password.getText().toString(); password.setText("");
        request("addresses/" + item.optString("id") + "/remove", jsonOf("password", pin), data -> loadSavedAddresses(choosing));
    }

    /**
     * Placeholder first; the code page replaces it on success.
     */
    private void loadReceiveCode() {
        if (busy) return; showPage("收款码尚未核验，正在查询…");
        request("receive-code", null, data -> showReceiveCode((JSONObject) data));
    }

    private void showReceiveCode(JSONObject info) {
        showPage("内部 USDT 收款码"); addText("仅用于好友内部转账；链上充值请使用充值页面地址。");
        showInternalQr(info.optString("code"));
        addText(info.optString("code"));
        EditText scanned = addInput("粘贴内部收款码", "", false);
        // Surrounding whitespace from a paste is trimmed before resolving.
        addButton("核验收款码", () -> resolveReceiveCode(scanned.getText().toString().trim()));
        addButton("从图片识别内部收款码", this::scanReceiveCode);
    }
    private void showInternalQr(String content) {
        addQrCode(content, "USDT 内部收款二维码");
    }
    /**
     * On success the recipient page is drawn; any error goes through the shared toast handling.
     */
    private void resolveReceiveCode(String code) {
        request("receive-code/resolve", jsonOf("code", code), data -> showRecipientInfo((JSONObject) data));
    }
    /**
     * Any scan kind other than "withdrawal" is resolved as an internal receive code.
     */
    private void scanReceiveCode() { pickImage("receive"); }

    /**
     * Used for orders opened from a chat; missing channel_id or sender_uid extras are sent as
     * empty strings, and channel_type defaults to 1.
     */
    private void loadChatOrder(String orderId) {
        if (busy) return; showPage("资金订单状态尚未核验，请联网刷新。"); String channelId = getIntent().getStringExtra("channel_id"), senderUid = getIntent().getStringExtra("sender_uid");
        request("chat/orders/" + Uri.encode(orderId) + "?channel_id=" + Uri.encode(channelId == null ? "" : channelId) + "&sender_uid=" + Uri.encode(senderUid == null ? "" : senderUid) + "&channel_type=" + getIntent().getIntExtra("channel_type", 1), null, data -> {
            JSONObject o = (JSONObject) data; showPage("已核验资金订单"); showOrderSummary(o);
            // The open-packet button is added only for red-packet orders; refresh is added for
            // every kind.
            if ("redpacket".equals(o.optString("kind"))) addButton("打开红包", () -> reopenPacket(orderId)); addButton("刷新订单", () -> refreshOrder(orderId));
        });
    }
    private void reopenPacket(String id) { fetchPacket(id); } private void refreshOrder(String id) { loadChatOrder(id); }
    private String kindLabel(String kind) { return labelFor(kind, kindCodes, kindLabels); }

    /**
     * The refresh button is added before the call, so it stays available if the call fails.
     */
    private void loadDepositAddress() {
        if (busy) return; showPage("充值地址尚未核验，请联网刷新。请勿使用之前复制的地址。");
        addButton("刷新充值地址", this::loadDepositAddress); request("deposit-address", null, data -> showDepositAddress((JSONObject) data));
    }
    private void showDepositAddress(JSONObject address) {
        // Draws nothing but a toast unless the address is accepting, its network matches the
        // environment ("tron-test" when isolated, otherwise "TRON") and both id and address are
        // non-empty.
        if (!address.optBoolean("accepting") || !address.optString("network").equals(isolatedTest ? "tron-test" : "TRON") || address.optString("id").isEmpty() || address.optString("address").isEmpty()) { showToast("充值地址已停用或未配置"); return; }
        showPage("充值 USDT"); addText("地址版本：" + address.optString("version") + " · 接收中");
        addQrCode(address.optString("address"), isolatedTest ? "TRON 隔离测试充值地址二维码" : "TRON 充值地址二维码");
        addText(isolatedTest ? "此码是测试链充值地址，与好友内部收款码不同。请勿发送真实 USDT。" : "此码为 USDT-TRC20 充值地址，请核对网络及地址版本。");
        addButton("刷新充值地址", this::loadDepositAddress); addText(address.optString("network") + "\n" + address.optString("address"));
        addButton(isolatedTest ? "复制测试地址" : "复制充值地址", () -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("USDT 收款地址", address.optString("address"))));
        EditText expected = addInput("预计 USDT 金额", "", false);
        Spinner source = new Spinner(this); source.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"自有钱包", "交易所提现"})); container.addView(source);
        // A new key for each drawing of this page; every tap of the create button below sends the
        // same key.
        requestKey = UUID.randomUUID().toString();
        // The address id is sent with the claim, and on success the new deposit's detail page
        // opens using the returned id.
        addButton("创建充值申请", () -> request("deposits", jsonOf("address_id", address.optString("id"), "request_key", requestKey, "amount", expected.getText().toString(), "source", source.getSelectedItemPosition() == 0 ? "own_wallet" : "exchange"), created -> loadDeposit(((JSONObject) created).getString("id"))));
    }
    /**
     * Clearing peerUid lets the UID field fall back to the intent's peer_uid extra.
     */
    private void startTransfer() { peerUid = ""; startFlow("transfer"); }
    private void startRedpacket() { startFlow("redpacket"); }

    /**
     * Builds the form for withdrawal, transfer or red packet; pendingKind is set first because the
     * review button added at the end is gated by it.
     */
    private void startFlow(String kind) {
        pendingKind = kind; showPage("withdrawal".equals(kind) ? "提现" : "transfer".equals(kind) ? "好友转账" : "红包");
        // For transfers and packets the field is prefilled from peerUid, else the peer_uid extra,
        // else left empty.
        EditText target = addInput("withdrawal".equals(kind) ? "TRON 地址" : "好友 UID", "withdrawal".equals(kind) ? withdrawAddress : !peerUid.isEmpty() ? peerUid : getIntent().getStringExtra("peer_uid") == null ? "" : getIntent().getStringExtra("peer_uid"), false);
        EditText amount = addInput("到账 USDT 金额", "withdrawal".equals(kind) ? withdrawAmount : "", false); EditText group = null, count = null;
        if ("redpacket".equals(kind)) group = addInput("群号（私聊留空）", getIntent().getStringExtra("group_id") == null ? "" : getIntent().getStringExtra("group_id"), false);
        if ("redpacket".equals(kind)) count = addInput("群红包份数", "1", false);
        // The spinner always exists but is added to the page only for red packets; its position is
        // read only for that kind.
        Spinner mode = new Spinner(this); if (group != null) { mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"普通等额", "拼手气"})); container.addView(mode); }
        // Both buttons save the typed address and amount before leaving, so the form can be
        // rebuilt with them afterwards.
        if ("withdrawal".equals(kind)) { addButton("选择常用地址", () -> { withdrawAddress = target.getText().toString(); withdrawAmount = amount.getText().toString(); loadSavedAddresses(true); }); addButton("从图片识别 TRON 地址", () -> { withdrawAddress = target.getText().toString(); withdrawAmount = amount.getText().toString(); pickImage("withdrawal"); }); }
        // Final copies, since the lambda below cannot capture the reassigned locals.
        EditText g = group, c = count;
        addButton("核对本次付款", () -> submitTransfer(kind, target, amount, g, c, mode));
    }
    /**
     * Withdrawals ask for a quote; transfers and packets build an intent. A count that does not
     * parse as an integer lands in the catch and shows a toast.
     */
    private void submitTransfer(String kind, EditText target, EditText amount, EditText group, EditText count, Spinner mode) {
        try {
            if ("withdrawal".equals(kind)) { withdrawAddress = target.getText().toString(); withdrawAmount = amount.getText().toString(); request("withdrawals/quotes", jsonOf("address", target.getText().toString(), "amount", amount.getText().toString()), this::onWithdrawQuote); return; }
            // A group red packet has no single recipient.
            String groupId = group == null ? "" : group.getText().toString(), recipient = groupId.isEmpty() ? target.getText().toString() : "";
            // Count is 1 for a direct packet, the parsed count for a group packet and 0 for other
            // kinds; group "g1" with count "5" gives 5.
            String value = amount.getText().toString(); int total = "redpacket".equals(kind) ? groupId.isEmpty() ? 1 : Integer.parseInt(count.getText().toString()) : 0;
            // "random" needs the second spinner choice and a group; a direct packet is always
            // "fixed", and non-packets send "".
            String packetMode = "redpacket".equals(kind) ? mode.getSelectedItemPosition() == 1 && !groupId.isEmpty() ? "random" : "fixed" : "";
            submitIntent(jsonOf("id", "", "kind", kind, "recipient", recipient, "amount", value, "fee", "0.000000", "network", "", "group_id", groupId, "count", total, "packet_mode", packetMode));
        } catch (Exception e) { showToast("请输入有效金额和份数"); }
    }
    private void onWithdrawQuote(Object quoteData) { showPaymentConfirm((JSONObject) quoteData); }
    /**
     * With a recipient UID, the recipient is looked up first so the confirmation can show a name;
     * group packets have no UID and create the intent directly.
     */
    private void submitIntent(JSONObject intent) {
        String uid = intent.optString("recipient");
        if (uid.isEmpty()) { request("payment/intents", intent, created -> showPaymentConfirm((JSONObject) created)); return; }
        request("recipients/" + Uri.encode(uid), null, recipient -> resolveRecipient(intent, recipient));
    }
    private void resolveRecipient(JSONObject intent, Object recipient) {
        request("payment/intents", intent, created -> attachRecipient(recipient, created));
    }

    /**
     * Adds the looked-up name and short number to the created intent, which the confirmation page
     * reads.
     */
    private void attachRecipient(Object recipient, Object created) throws JSONException {
        JSONObject intent = (JSONObject) created, r = (JSONObject) recipient; intent.put("recipient_name", r.optString("name")); intent.put("recipient_short_no", r.optString("short_no")); showPaymentConfirm(intent);
    }
    /**
     * Sets pendingKind from the returned intent before the pay button is added. The total is
     * computed with BigDecimal: "10.5" plus "1.000000" gives "11.500000". An empty or non-numeric
     * amount or fee throws here, which handleResponse catches as invalid data.
     */
    private void showPaymentConfirm(JSONObject intent) {
        pendingKind = intent.optString("kind"); showPage("确认本次付款");
        // The target line concatenates recipient and group_id; intents built by submitTransfer
        // fill at most one of them.
        addText("收款人：" + intent.optString("recipient_name") + " · 芒果号 " + intent.optString("recipient_short_no") + "\n目标：" + intent.optString("recipient") + intent.optString("group_id") + "\n到账 " + intent.optString("amount") + " USDT\n费用 " + intent.optString("fee") + " USDT\n总扣款 " + new BigDecimal(intent.optString("amount")).add(new BigDecimal(intent.optString("fee"))).toPlainString() + " USDT\n网络 " + (intent.optString("network").isEmpty() ? "内部账本" : intent.optString("network")) + "\n订单 " + intent.optString("id"));
        // Only red packets show the count and split mode.
        if ("redpacket".equals(intent.optString("kind"))) addText("份数：" + intent.optInt("count") + "；分配：" + ("random".equals(intent.optString("packet_mode")) ? "拼手气" : "普通等额"));
        EditText pin = addInput("六位支付密码", "", true); addButton("确认支付", () -> authorizePayment(pin, intent));
        addButton("修改付款信息", () -> editPayment(intent)); addButton("验证当前会话", this::showSecurity);
    }
    /**
     * Two calls: the PIN is exchanged for an authorization string, which is then posted to the
     * endpoint for the intent's kind. The second call starts inside the first callback, after busy
     * is cleared. The PIN field is emptied before sending.
     */
    private void authorizePayment(EditText pin, JSONObject intent) {
        String password = pin.getText().toString(); pin.setText("");
        request("payment/authorize", jsonOf("intent_id", intent.optString("id"), "pin", password), data -> {
            // Any kind other than withdrawal or transfer goes to "packets".
            String path = "withdrawal".equals(intent.optString("kind")) ? "withdrawals" : "transfer".equals(intent.optString("kind")) ? "transfers" : "packets";
            // The balance page is reloaded after submission.
            request(path, jsonOf("intent_id", intent.optString("id"), "authorization", ((JSONObject) data).getString("authorization")), done -> { showToast("订单已提交，请刷新核对"); loadBalance(); });
        });
    }
    private void editPayment(JSONObject intent) { startFlow(intent.optString("kind")); }
    /**
     * Shows a claim's evidence count, address version, state and linked receipt; editing fields
     * appear only while the claim is not final.
     */
    private void loadDeposit(String id) {
        request("deposits/" + id, null, data -> {
            JSONObject r = (JSONObject) data, claim = r.getJSONObject("claim");
            showPage("充值详情");
            JSONArray evidence = r.optJSONArray("evidence");
            addText("已上传凭证 " + (evidence == null ? 0 : evidence.length()) + " 份 · 材料版本 " + claim.optInt("evidence_version"));
            addText("地址版本：" + claim.optString("address_id"));
            addText(stateLabel(claim.optString("state")) + "\n预计 " + claim.optString("expected_amount") + " USDT\n" + claim.optString("reason"));
            JSONObject receipt = r.optJSONObject("receipt");
            addText(receipt == null ? "尚未关联确认收款" : "实际 " + receipt.optString("amount") + " USDT · " + stateLabel(receipt.optString("state"))); addText("截图、TXID 和金额不能单独证明归属；补证使旧初审失效。拒绝申请不会删除收款或自动退款。");
            // credited, rejected and reversed are final, so those claims get only a refresh
            // button.
            if (!Arrays.asList("credited", "rejected", "reversed").contains(claim.optString("state"))) {
                // The log index field shows "0" when the claim has none.
                EditText txid = addInput("TXID", claim.optString("txid"), false), log = addInput("日志序号", claim.optString("log_index", "0"), false), actual = addInput("确认实际到账 USDT", receipt == null ? "" : receipt.optString("amount"), false);
                addButton("提交付款信息", () -> submitDeposit(id, txid, log, actual)); addButton("上传归属凭证（PDF / PNG / JPEG ≤2 MB）", () -> pickEvidenceFile(id));
            }
            addButton("刷新申请", () -> loadDeposit(id));
        });
    }
    private void submitDeposit(String id, EditText txid, EditText log, EditText amount) {
        // The TXID is lowercased with Locale.ROOT so the result does not depend on the device
        // language; a log index that does not parse as an integer shows a toast and sends nothing.
        try { request("deposits/" + id + "/submit", jsonOf("txid", txid.getText().toString().toLowerCase(Locale.ROOT), "log_index", Integer.parseInt(log.getText().toString()), "confirmed_amount", amount.getText().toString()), done -> loadDeposit(id)); }
        catch (Exception e) { showToast("日志序号无效"); }
    }

    /**
     * Clears any address or amount kept from an earlier withdrawal before drawing the form.
     */
    private void startWithdrawal() {
        withdrawAddress = ""; withdrawAmount = ""; startFlow("withdrawal");
    }
    private void onDeviceVerified(Object data) { showSecurity(); }
    /**
     * The account password field is shared by verifying the session and resetting the PIN.
     */
    private void showSecurity() {
        showPage("支付安全"); addText("新会话须验证账号身份。重设会撤销旧授权，并暂停付款 24 小时。");
        EditText password = addInput("账号密码", "", true); addButton("验证当前会话", () -> verifyDevice(password));
        EditText pin = addInput("新支付密码", "", true), confirm = addInput("确认新密码", "", true);
        addButton("重设支付密码", () -> resetPassword(pin, confirm, password));
    }
    private void verifyDevice(EditText password) {
        // The body is built from the password before the field is cleared.
        JSONObject body = jsonOf("account_password", password.getText().toString()); password.setText("");
        request("security/device", body, this::onDeviceVerified);
    }
    private void resetPassword(EditText pin, EditText confirm, EditText account) {
        String value = pin.getText().toString();
        // The new PIN must be exactly six digits and equal to the confirmation; otherwise nothing
        // is sent.
        if (!value.matches("[0-9]{6}") || !value.equals(confirm.getText().toString())) { showToast("支付密码不一致"); return; }
        JSONObject body = jsonOf("account_password", account.getText().toString(), "new_pin", value); account.setText(""); pin.setText(""); confirm.setText("");
        request("security/reset", body, data -> showSecurity());
    }

    /**
     * Request code 8103 marks a QR image pick; pendingScanKind decides how the decoded text is
     * used.
     */
    private void pickImage(String kind) {
        pendingScanKind = kind;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("image/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"}); startActivityForResult(intent, 8103);
    }
    /**
     * Reads at most 2 MB, checks dimensions before decoding, downsamples, and requires exactly one
     * QR code; any exception ends in a single generic toast.
     */
    private void decodeQrImage(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The size check runs before each write, so reading stops as soon as the bytes would
            // pass 2097152.
            byte[] buffer = new byte[8192]; int n; while ((n = input.read(buffer)) != -1) { if (out.size() + n > 2097152) throw new IOException("图片超过 2 MB"); out.write(buffer, 0, n); }
            byte[] data = out.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Decoding bounds only reads the dimensions without allocating pixels; non-images and
            // images over 16,000,000 pixels are refused.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 16000000L) throw new IOException("图片无效或分辨率过大");
            // Downsample until the longer side is at most 2048 pixels.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); if (bitmap == null) throw new IOException("无法读取图片");
            // The pixels are copied out first, so the bitmap can be recycled before the QR decode.
            int width = bitmap.getWidth(), height = bitmap.getHeight(); int[] pixels = new int[width * height]; bitmap.getPixels(pixels, 0, width, 0, 0, width, height); bitmap.recycle();
            // Zero codes or more than one both fail, so the user never has to pick between codes.
            Result[] results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))); if (results.length != 1) throw new IOException("请只保留一个二维码");
            String content = results[0].getText();
            // A withdrawal scan must be a bare TRON address: "T" followed by 33 Base58 characters;
            // anything else, including an internal receive code, is refused.
            if ("withdrawal".equals(pendingScanKind)) { if (!content.matches("T[1-9A-HJ-NP-Za-km-z]{33}")) throw new IOException("这不是纯 TRON 地址码；内部收款码不能用于提现"); withdrawAddress = content; startFlow("withdrawal"); }
            else resolveReceiveCode(content);
        } catch (Exception e) { showToast("无法识别二维码，请核对图片、二维码类型和大小。"); }
    }

    /**
     * Request code 8102 marks an evidence file; the deposit id is kept in a field because the
     * result arrives in onActivityResult.
     */
    private void pickEvidenceFile(String id) {
        pendingDepositId = id; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/png", "image/jpeg"}); startActivityForResult(intent, 8102);
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pickerReturned is set for both picker codes even when the pick was cancelled, so the
        // next onResume keeps the current page.
        super.onActivityResult(requestCode, resultCode, data); pickerReturned = requestCode == 8102 || requestCode == 8103;
        if (requestCode == 8103) { if (resultCode != RESULT_OK || data == null || data.getData() == null) return; decodeQrImage(data.getData()); return; }
        if (requestCode != 8102 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream input = getContentResolver().openInputStream(data.getData()); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // An oversize file shows a toast and uploads nothing.
            byte[] buffer = new byte[8192]; int n; while ((n = input.read(buffer)) != -1) { if (output.size() + n > 2097152) { showToast("文件超过 2 MB"); return; } output.write(buffer, 0, n); }
            // The id is copied now, so the reload after upload uses the deposit this upload
            // belongs to.
            String id = pendingDepositId;
            // The raw bytes are posted as application/octet-stream through executeRequest,
            // bypassing the JSON wrapper.
            executeRequest("deposits/" + id + "/evidence", RequestBody.create(MediaType.parse("application/octet-stream"), output.toByteArray()), done -> loadDeposit(id));
        } catch (Exception e) { showToast("无法读取凭证文件"); }
    }

    /**
     * Fetches the whole withdrawal list and draws the entry whose order_id matches; if none
     * matches, the placeholder page stays.
     */
    private void showWithdrawal(String id, Object data) throws JSONException {
        JSONArray r = (JSONArray) data;
        for (int i = 0; i < r.length(); i++) {
            JSONObject item = r.getJSONObject(i);
            if (item.optString("order_id").equals(id)) {
                showPage("提现详情");
                addText(item.optString("amount") + " USDT；费用 " + item.optString("fee") + " USDT\n" + item.optString("destination") + "\n" + item.optString("network") + " · " + statusLabel(item.optString("status")) + "\n原始 TXID：" + item.optString("txid"));
                addText("结果未知时保留冻结，不能按超时重新付款。");
            }
        }
    }
    /**
     * Labels for deposit claim and receipt states; any unknown state is shown as awaiting
     * verification.
     */
    private String stateLabel(String state) {
        switch (state) { case "draft": return "待提交凭证"; case "submitted": return "待初审"; case "need_evidence": return "需要补证"; case "detected": return "尚未固化"; case "assigned": return "已归属"; case "credited": return "已入账"; case "second_review": return "待独立复核"; case "wait_chain": return "等待链上确认"; case "confirmed_unassigned": return "已确认待认领"; case "disputed": return "归属争议"; case "rejected": return "已拒绝"; case "reversed": return "已冲正"; case "failed": return "交易失败"; default: return "状态待核验"; }
    }
    private void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * No body means a GET; otherwise the object is sent as a JSON POST.
     */
    private void request(String path, JSONObject body, ResponseCallback callback) {
        executeRequest(path, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()), callback);
    }
    /**
     * Returns at once while busy or after destroy, so a second call started before the first
     * finishes is silently dropped.
     */
    private void executeRequest(String path, RequestBody body, ResponseCallback callback) {
        if (busy || !alive) return;
        // busy is set before any early exit below, and every such exit clears it again.
        busy = true; HttpUrl base = HttpUrl.parse(AppConfig.apiBaseUrl), url = base == null ? null : base.resolve("wallet/" + path);
        // Refuse paths that would resolve to a different host than the configured API.
        if (url == null || !url.host().equals(base.host())) { busy = false; showToast("API 配置无效"); return; }
        // Every call carries the session token and asks that the reply not be cached.
        Request.Builder b = new Request.Builder().url(url).header("token", UserSession.getInstance().getToken()).header("Cache-Control", "no-store");
        if (body != null) b.post(body);
        client.newCall(b.build()).enqueue(new Callback() {
            // OkHttp calls this off the UI thread, so the page update is posted to the UI thread.
            @Override public void onFailure(Call call, IOException e) { runOnUiThread(this::fail); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                int code = response.code(); String value;
                // The body is read and closed on the network thread; a failed read ends in onFailure.
                // Only the parsed string is posted to the UI thread.
                try { value = response.body() == null ? "{}" : response.body().string(); } catch (IOException e) { onFailure(call, e); return; } finally { response.close(); }
                // The status code and the text are handed to the UI thread together.
                runOnUiThread(() -> handleResponse(value, code, callback));
            }
            // Clearing capabilities makes every money button render disabled until config loads
            // again.
            private void fail() { busy = false; if (!alive) return; capabilities = new JSONObject(); showPage("网络状态尚未核验，请联网刷新。"); showToast("请求未完成，请刷新订单核对后重试"); }
            private void handleResponse(String value, int code, ResponseCallback callback) {
                // busy is cleared before the callback runs, so a callback can start the next
                // request. loadConfig, showWallet and showDeposits depend on this to chain config,
                // profile, balance, deposits, orders and packets.
                busy = false; if (!alive) return;
                try {
                    // The reply may be an object, an array or another JSON value; only a 2xx
                    // status reaches the callback.
                    Object data = new JSONTokener(value).nextValue();
                    if (code >= 200 && code < 300) { callback.accept(data); return; }
                    // wallet_disabled clears capabilities and replaces the page; the toast below
                    // still shows the server's msg.
                    if (data instanceof JSONObject && "wallet_disabled".equals(((JSONObject) data).optString("code"))) { capabilities = new JSONObject(); showPage("资金功能已暂停，请刷新钱包状态。"); }
                    // A changed deposit address replaces the page with a refresh button, so the
                    // old address cannot be used again.
                    if (data instanceof JSONObject && "deposit_address_changed".equals(((JSONObject) data).optString("code"))) { showPage("充值地址已停用或变更，请刷新后重试。"); addButton("刷新充值地址", MangoWalletActivity.this::loadDepositAddress); }
                    showToast(data instanceof JSONObject ? ((JSONObject) data).optString("msg", "操作失败") : "操作失败");
                } catch (Exception e) { showToast("数据无效，请刷新后核对"); }
            }
        });
    }
    /**
     * Builds an object from alternating keys and values; callers pass pairs with string keys. A
     * JSONException from put is rethrown as IllegalArgumentException, and no arguments give {},
     * used for the claim and cancel POSTs.
     */
    private JSONObject jsonOf(Object... values) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) o.put((String) values[i], values[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }
    /**
     * Adds a label and a single-line field; secret fields use password masking.
     */
    private EditText addInput(String label, String text, boolean secret) {
        addText(label); EditText field = new EditText(this); field.setText(text); field.setSingleLine(true); field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT); container.addView(field); return field;
    }
    /**
     * Adds a styled full-width button; gated labels may render disabled, and any click is ignored
     * while a call is in flight.
     */
    private void addButton(String text, Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(text); b.setTextSize(15f); b.setTextColor(ThemeManager.isDarkMode() ? 0xffd4eae2 : 0xff245d4e); b.setMinHeight(dp(48)); b.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable surface = new GradientDrawable(); surface.setColor(ThemeManager.isDarkMode() ? 0xff26342e : 0xffffffff); surface.setCornerRadius(dp(14)); b.setBackground(surface);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(8); b.setLayoutParams(params);
        // Buttons that start a money operation are disabled when the matching capability is off.
        String feature = text.equals("充值") ? "deposit" : text.equals("提现") ? "withdrawal" : text.equals("好友转账") || text.equals("领取") || text.equals("退回") ? "transfer" : text.equals("红包") || text.equals("领取红包") ? "packet" : text.equals("确认开通") ? "opening" : text.equals("创建充值申请") ? "deposit" : text.equals("确认支付") || text.equals("核对本次付款") ? pendingKind : "";
        if (!feature.isEmpty() && !isFeatureEnabled(feature)) { b.setEnabled(false); b.setAlpha(0.45f); }
        container.addView(b); b.setOnClickListener(v -> { if (!busy) action.run(); });
    }
    /**
     * Encodes content as a 512x512 QR bitmap shown at 208 dp square; an encoding failure shows a
     * text note instead.
     */
    private void addQrCode(String content, String label) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); int[] pixels = new int[512 * 512];
            // Each set matrix cell becomes an opaque black pixel and every other cell an opaque
            // white one.
            for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) pixels[y * 512 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            bitmap.setPixels(pixels, 0, 512, 0, 0, 512, 512); ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap); image.setContentDescription(label); image.setAdjustViewBounds(true);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (208 * getResources().getDisplayMetrics().density), (int) (208 * getResources().getDisplayMetrics().density));
            container.addView(image, p);
        } catch (Exception e) { addText("二维码暂时无法显示，请使用收款码文本。"); }
    }
    // Moves the last four added views into a two-column grid.
    private void groupActions() {
        GridLayout grid = new GridLayout(this); grid.setColumnCount(2); List<View> views = new ArrayList<>();
        // Takes a snapshot of the last four children before removing any, since removal shifts the
        // indexes; fewer than four children would make the start index invalid.
        for (int i = container.getChildCount() - 4; i < container.getChildCount(); i++) views.add(container.getChildAt(i));
        for (View view : views) { container.removeView(view); GridLayout.LayoutParams p = new GridLayout.LayoutParams(); p.width = 0; p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); p.setMargins(dp(4), dp(4), dp(4), dp(4)); grid.addView(view, p); }
        container.addView(grid);
    }
    private void addText(String text) { TextView view = new TextView(this); view.setText(text); view.setTextSize(15); view.setLineSpacing(dp(4), 1f); view.setTextColor(ThemeManager.isDarkMode() ? 0xffe9efec : 0xff35433f); view.setPadding(dp(4), dp(10), dp(4), dp(10)); container.addView(view); }
    /**
     * Every page starts with the environment line, the title and a back/refresh button that reruns
     * loadConfig; clearing the layout also detaches the fields of the previous page.
     */
    private void showPage(String title) { container.removeAllViews(); addText(isolatedTest ? "隔离测试钱包 · 请勿发送真实 USDT" : "USDT · TRON (TRC20)"); addText(title); addButton("返回钱包 / 刷新", this::loadConfig); }
    private void showBalanceCard(JSONObject wallet) { TextView card = new TextView(this); card.setText("可用余额 · USDT\n" + wallet.optString("available") + "\n冻结 " + wallet.optString("frozen") + " USDT"); card.setTextSize(24f); card.setTextColor(0xffffffff); card.setPadding(dp(22), dp(24), dp(22), dp(24)); card.setBackground(roundedBackground(0xff1b5145)); container.addView(card); }
    /**
     * getString fails on a missing field, which ends the chain there with an invalid-data toast;
     * otherwise the orders call follows.
     */
    private void showDeposits(JSONArray deposits) throws JSONException { addText("最近充值申请"); for (int i = 0; i < deposits.length(); i++) { JSONObject item = deposits.getJSONObject(i); addButton(item.getString("expected_amount") + " USDT · " + stateLabel(item.getString("state")), () -> openDeposit(item)); } request("orders", null, data -> showOrders((JSONArray) data)); }
    private void openDeposit(JSONObject item) { loadDeposit(item.optString("id")); }
    private void openWithdrawal(String id) { loadWithdrawal(id); }
    /**
     * Shows a placeholder, then fetches all withdrawals, and showWithdrawal picks the matching
     * one.
     */
    private void loadWithdrawal(String id) {
        if (busy) return; showPage("提现状态尚未核验，请联网刷新。");
        request("withdrawals", null, data -> showWithdrawal(id, data));
    }
    private void onWithdrawalCancelled(Object data) { loadBalance(); }
    /**
     * The cancel is posted with an empty body, and the balance page reloads on success.
     */
    private void cancelWithdrawal(String id) { request("withdrawals/" + id + "/cancel", jsonOf(), this::onWithdrawalCancelled); }

    /**
     * Appends the orders section, then requests packets, the last link of the wallet page chain.
     */
    private void showOrders(JSONArray orders) throws JSONException {
        addText("资金订单（最近 100 条）");
        for (int i = 0; i < orders.length(); i++) showOrderSummary(orders.getJSONObject(i));
        request("packets", null, data -> showPackets((JSONArray) data));
    }

    /**
     * Ineligible profiles get only a notice; otherwise the terms checkbox, account password and
     * PIN fields are shown.
     */
    private void showActivation(JSONObject profile) {
        showPage("开通钱包");
        if (!profile.optBoolean("eligible")) { addText("身份与地区资格未通过，请联系管理员。"); return; }
        addText("余额由平台账本记录，充值须人工初审和独立复核。协议版本：" + termsVersion);
        CheckBox accepted = new CheckBox(this); accepted.setText("理解并接受钱包服务协议"); container.addView(accepted);
        EditText password = addInput("账号密码", "", true), pin = addInput("六位支付密码", "", true), confirm = addInput("确认支付密码", "", true);
        addButton("确认开通", () -> confirmActivation(pin, accepted, confirm, password));
    }
    private void confirmActivation(EditText pin, CheckBox accepted, EditText confirm, EditText password) {
        String value = pin.getText().toString();
        // Requires the terms box, a six-digit PIN and a matching confirmation before anything is
        // sent.
        if (!accepted.isChecked() || !value.matches("[0-9]{6}") || !value.equals(confirm.getText().toString())) { showToast("请确认协议和两次相同的六位密码"); return; }
        // All three fields are cleared before the call; on success loadConfig redraws from the
        // start.
        JSONObject body = jsonOf("terms_version", termsVersion, "pin", value, "account_password", password.getText().toString()); pin.setText(""); confirm.setText(""); password.setText("");
        request("open", body, data -> loadConfig());
    }

    private void showPackets(JSONArray packets) throws JSONException {
        addText("红包");
        for (int i = 0; i < packets.length(); i++) {
            JSONObject item = packets.getJSONObject(i);
            addButton(item.getString("amount") + " USDT · " + statusLabel(item.getString("status")), () -> fetchPacket(item.optString("id")));
        }
    }
    /**
     * Placeholder first, then the packet detail on success.
     */
    private void fetchPacket(String id) {
        if (busy) return; showPage("红包状态尚未核验，请联网刷新。"); request("packets/" + id, null, data -> showPacketDetail(id, (JSONObject) data));
    }
    private void showPacketDetail(String id, JSONObject packet) {
        showPage("红包详情");
        addText(packet.optString("amount") + " USDT · " + statusLabel(packet.optString("status")) + "\n已领 " + packet.optInt("claimed_count") + " / " + packet.optInt("count") + "\n原领取记录（已冲正时不代表仍持有） " + packet.optString("my_share") + " USDT");
        // The claim button appears only for a held packet owned by someone else whose my_share
        // string is exactly "0.000000".
        if (packet.optString("status").equals("held") && !packet.optString("owner_uid").equals(UserSession.getInstance().getUid()) && packet.optString("my_share").equals("0.000000")) addButton("领取红包", () -> claimPacket(id));
        addButton("刷新红包", () -> fetchPacket(id));
    }
    private void claimPacket(String id) { request("packets/" + id + "/claim", jsonOf(), data -> fetchPacket(id)); }
    /**
     * Both resolve calls post to the same path with a different action, and reload the balance on
     * success.
     */
    private void claimTransfer(String id) { request("transfers/" + id + "/resolve", jsonOf("action", "claim"), data -> loadBalance()); }
    private void rejectTransfer(String id) { request("transfers/" + id + "/resolve", jsonOf("action", "reject"), data -> loadBalance()); }
    /**
     * Claim and return appear only on held transfers addressed to the current user; cancel appears
     * on withdrawals in awaiting_review, approved or waiting_funds.
     */
    private void showOrderSummary(JSONObject item) {
        addText(kindLabel(item.optString("kind")) + " · " + item.optString("amount") + " USDT · " + statusLabel(item.optString("status")) + "\n" + item.optString("id"));
        String id = item.optString("id"), status = item.optString("status");
        if ("transfer".equals(item.optString("kind")) && item.optString("recipient_uid").equals(UserSession.getInstance().getUid()) && status.equals("held")) { addButton("领取", () -> claimTransfer(id)); addButton("退回", () -> rejectTransfer(id)); }
        if ("withdrawal".equals(item.optString("kind"))) {
            addButton("提现详情", () -> openWithdrawal(id));
            if (Arrays.asList("awaiting_review", "approved", "waiting_funds").contains(status)) addButton("取消提现", () -> cancelWithdrawal(id));
        }
    }
    private String statusLabel(String value) {
        return labelFor(value, statusCodes, statusLabels);
    }

    private GradientDrawable roundedBackground(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(14)); return d; }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(20) is 55.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
