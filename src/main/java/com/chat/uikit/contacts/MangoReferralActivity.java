/*
 * Builds, entirely in code, a screen that shows either the user's invitation or a paged,
 * searchable list of subordinate users, chosen by the "invite" intent extra. Every load goes
 * through doRequest, which allows one request at a time through the loading flag and tags it with
 * a sequence number. The response comes back to handleResult on the UI thread, which drops results
 * from a stale request or from after destroy, clears the list and calls the mode's renderer.
 * Friend requests run separately through FriendApplyModel and are tracked by two uid sets that
 * survive list reloads. onDestroy clears alive, bumps the sequence and cancels every queued or
 * running call.
 */
package com.chat.uikit.contacts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.config.AppConfig;
import com.chat.base.config.UserSession;
import com.chat.uikit.user.UserDetailActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dialog.DialogHelper;
import endpoint.EndpointManager;
import v4.FriendApplyModel;

// 本页使用带超时的 OkHttp 请求下级用户与邀请接口，展示分页、失败重试、二维码和好友申请入口。

public class MangoReferralActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and never changed; it picks the endpoint and renderer, and whether the
     * search row exists (searchInput stays null in invite mode).
     */
    private boolean inviteMode;
    /**
     * callTimeout bounds the whole call, including reading the body; when it expires OkHttp
     * reports it through onFailure.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
    private EditText searchInput;
    private LinearLayout listContainer;
    private TextView statusText;
    /**
     * One-based page index sent as page_index; the page size of 20 is repeated in loadPage and
     * renderList, so the two must change together.
     */
    private int page = 1;
    /**
     * Bumped by each started request and by onDestroy; a response whose captured number no longer
     * matches is ignored.
     */
    private int requestSeq = 0;
    private boolean alive = true;
    /**
     * True from the start of doRequest until handleResult accepts that request's result; while
     * set, new requests, search, list buttons, add-friend and the resume refresh are all ignored.
     */
    private boolean loading = false;
    private String keyword = "";
    /**
     * onCreate already loads, so the first onResume that follows it is skipped to avoid a second
     * request.
     */
    private boolean skipResume = true;
    /**
     * Uids whose friend request is in flight; a uid is added in sendFriendRequest and removed when
     * the result arrives.
     */
    private final Set<String> pendingRequests = new HashSet<>();
    /**
     * Uids whose request succeeded; never cleared, so a rebuilt row keeps showing "已申请" for the
     * life of the activity.
     */
    private final Set<String> sentRequests = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inviteMode = getIntent().getBooleanExtra("invite", false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);

        Button back = new Button(this);
        back.setText("‹ 返回联系人");
        root.addView(back);
        back.setOnClickListener(this::goBack);

        TextView title = new TextView(this);
        title.setText(inviteMode ? "邀请朋友" : "我的下级");
        title.setTextSize(24);
        root.addView(title);

        // Only list mode gets a search row, so onSearchClick can only be reached when searchInput
        // is set.
        if (!inviteMode) {
            LinearLayout searchRow = new LinearLayout(this);
            searchInput = new EditText(this);
            searchInput.setHint("搜索昵称或短号");
            searchInput.setSingleLine(true);
            searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button searchButton = new Button(this);
            searchButton.setText("搜索");
            searchRow.addView(searchButton);
            root.addView(searchRow);
            searchButton.setOnClickListener(this::onSearchClick);
        }

        statusText = new TextView(this);
        root.addView(statusText);

        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll view take all space left below the header views.
        root.addView(scrollView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listContainer);

        loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (skipResume) {
            skipResume = false;
            return;
        }
        // Returning to the list reloads the current page and keyword, so rows reflect changes made
        // elsewhere; invite mode is not refreshed.
        if (!inviteMode && !loading) {
            loadPage();
        }
    }

    private void onSearchClick(View v) {
        if (loading) {
            return;
        }
        // The keyword is captured only on click, and the page resets to 1 so a narrower search
        // does not ask for a page past its results.
        keyword = searchInput.getText().toString().trim();
        page = 1;
        loadPage();
    }

    private void loadPage() {
        if (inviteMode) {
            fetchApi("invite", this::renderInvite);
        } else {
            // Uri.encode percent-encodes characters such as spaces and "&", so the keyword cannot
            // add extra query parameters; an empty keyword sends "keyword=".
            String encoded = Uri.encode(keyword);
            fetchApi("user/subordinates?page_index=" + page + "&page_size=20&keyword=" + encoded, this::renderList);
        }
    }

    private void renderInvite(JSONObject data) {
        String code = data.optString("invite_code");
        String url = data.optString("url");
        // Only status 1 counts as enabled; a missing status reads as 0 and is treated as disabled.
        boolean enabled = data.optInt("status") == 1;
        if (enabled && !url.isEmpty()) {
            // The endpoint returns an Object that is cast to Bitmap; a null result falls back to
            // the copy-the-address message.
            Bitmap qr = (Bitmap) EndpointManager.getInstance().invoke("create_qrcode", url);
            if (qr != null) {
                ImageView qrImage = new ImageView(this);
                qrImage.setContentDescription("邀请二维码，扫码打开邀请注册链接");
                qrImage.setBackgroundColor(Color.WHITE);
                qrImage.setPadding(dp(16), dp(16), dp(16), dp(16));
                BitmapDrawable qrDrawable = new BitmapDrawable(getResources(), qr);
                // Filtering off keeps the code's modules sharp-edged when the bitmap is scaled to
                // 240dp.
                qrDrawable.setFilterBitmap(false);
                qrImage.setImageDrawable(qrDrawable);
                LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(240), dp(240));
                qrParams.gravity = Gravity.CENTER_HORIZONTAL;
                qrParams.topMargin = dp(12);
                listContainer.addView(qrImage, qrParams);
                addTextLine("扫一扫，打开邀请注册链接");
            } else {
                addTextLine("二维码生成失败，请复制邀请地址分享。");
            }
        } else {
            addTextLine(enabled
                ? "邀请地址暂不可用，请刷新重试。"
                : "邀请已停用，启用后显示邀请二维码。");
        }
        addTextLine("邀请码：" + code);
        if (!enabled) {
            // A disabled invite shows only the enable button; copy and share appear after the
            // reload that follows enabling.
            addButton("启用邀请码", this::enableInvite);
        } else {
            addButton("复制邀请码", () -> copyInviteCode(code));
            TextView urlText = new TextView(this);
            urlText.setText(url);
            urlText.setTextSize(14);
            urlText.setTextIsSelectable(true);
            urlText.setPadding(0, dp(8), 0, dp(8));
            listContainer.addView(urlText);
            // Copy and share are offered only when there is a URL to hand out.
            if (!url.isEmpty()) {
                addButton("复制邀请地址", () -> copyInviteUrl(url));
                addButton("分享邀请链接", () -> shareInviteLink(url));
            }
            addTextLine("通过你的邀请链接注册的用户，将出现在「我的下级」。可先在网页注册，再下载 App 使用同一账号登录。");
        }
    }

    private void enableInvite() {
        // Sends a PUT with an empty JSON object; the response body is not read, and success just
        // triggers a reload.
        doRequest("invite/status", true, this::refreshAfterEnable);
    }

    /**
     * handleResult clears loading before calling this, so the loadPage here passes doRequest's
     * gate and fetches the invite again.
     */
    private void refreshAfterEnable(JSONObject data) {
        loadPage();
    }

    private void copyInviteCode(String code) {
        copyToClipboard(code);
    }

    private void copyInviteUrl(String url) {
        copyToClipboard(url);
    }

    private void shareInviteLink(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "加入芒果聊天：" + url + "\n先注册，再下载 App 登录。");
        startActivity(Intent.createChooser(intent, "邀请朋友"));
    }

    /**
     * getJSONObject can throw on a non-object entry; handleResult catches that and shows a retry
     * button.
     */
    private void renderList(JSONObject data) throws JSONException {
        JSONArray list = data.optJSONArray("list");
        // A missing count reads as 0, which hides the next-page button.
        long total = data.optLong("count");
        statusText.setText("共 " + total + " 位下级 · 第 " + page + " 页");
        if (list == null || list.length() == 0) {
            addTextLine("暂无符合条件的下级用户");
        } else {
            for (int i = 0; i < list.length(); i++) {
                addSubordinateRow(list.getJSONObject(i));
            }
        }
        if (page > 1) {
            addButton("上一页", this::prevPage);
        }
        // With total 45: page 2 gives 40 < 45, so next is shown; page 3 gives 60, so it is not.
        // The long cast keeps the product from overflowing int.
        if ((long) page * 20 < total) {
            addButton("下一页", this::nextPage);
        }
        // Refresh keeps the current page and keyword.
        addButton("刷新", this::loadPage);
    }

    private void addSubordinateRow(JSONObject row) {
        String friendUid = row.optString("uid");
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        Button userButton = new Button(this);
        userButton.setAllCaps(false);
        userButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        String level = row.optInt("app_level") == 1 ? "代理" : "用户";
        String friendTag = row.optInt("is_friend") == 1 ? " · 好友" : "";
        userButton.setText(row.optString("name") + "  (" + row.optString("short_no") + ")\n"
            + "我的下级 · " + level + friendTag);
        rowLayout.addView(userButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        userButton.setOnClickListener(v -> openUserDetail(friendUid, v));
        // Existing friends get no add button, so no tagged view exists for their uid.
        if (row.optInt("is_friend") != 1) {
            Button addButton = new Button(this);
            addButton.setAllCaps(false);
            // A sent request wins over a pending one, and either state disables the button.
            addButton.setText(sentRequests.contains(friendUid) ? "已申请"
                : pendingRequests.contains(friendUid) ? "发送中…" : "加为好友");
            addButton.setEnabled(!sentRequests.contains(friendUid) && !pendingRequests.contains(friendUid));
            // The uid tag lets handleFriendResult find this row's button after the list has been
            // rebuilt.
            addButton.setTag(friendUid);
            rowLayout.addView(addButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addButton.setOnClickListener(v -> onAddFriendClick(friendUid, row, addButton, v));
        }
        listContainer.addView(rowLayout, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void addTextLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(16);
        line.setPadding(0, dp(8), 0, dp(8));
        listContainer.addView(line);
    }

    private void addButton(String title, Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        listContainer.addView(button);
        button.setOnClickListener(v -> runIfIdle(action, v));
    }

    /**
     * Clicks during a load are dropped, not queued, so a page change cannot race the current
     * request.
     */
    private void runIfIdle(Runnable action, View v) {
        if (!loading) {
            action.run();
        }
    }

    private void prevPage() {
        // The previous button appears only when page > 1, so page never drops below 1; the page
        // moves before loading, so a failed load's retry fetches the new page.
        page--;
        loadPage();
    }

    private void nextPage() {
        page++;
        loadPage();
    }

    private void goBack(View v) {
        finish();
    }

    private void fetchApi(String path, ResultCallback callback) {
        doRequest(path, false, callback);
    }

    /**
     * Returns silently while another request runs or after destroy, and the callback is then never
     * called.
     */
    private void doRequest(String path, boolean usePut, ResultCallback callback) {
        if (loading || !alive) {
            return;
        }
        loading = true;
        statusText.setText("正在加载…");
        final int seq = ++requestSeq;
        String base = AppConfig.apiBaseUrl;
        // Ensures exactly one slash is added between base and path when the configured base lacks
        // a trailing slash.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        Request.Builder builder = new Request.Builder()
            .url(base + path)
            .header("token", UserSession.getInstance().getToken())
            .header("Cache-Control", "no-store");
        // Without usePut the builder stays at its default GET.
        if (usePut) {
            builder.put(RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), "{}"));
        }
        Request request = builder.build();
        // enqueue runs these callbacks on an OkHttp worker thread, so results are posted to the UI
        // thread before any view is touched.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postResult(seq, null, "网络连接失败，请重试", callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including a parse failure.
                try (response) {
                    // A missing body becomes "{}"; a body that is not JSON throws and ends in the
                    // generic failure message. A non-2xx reply shows the server's "msg" field if
                    // present.
                    String body = response.body() == null ? "{}" : response.body().string();
                    JSONObject json = new JSONObject(body);
                    postResult(seq,
                        response.isSuccessful() ? json : null,
                        response.isSuccessful() ? "" : json.optString("msg", "加载失败，请重试"),
                        callback);
                } catch (Exception e) {
                    postResult(seq, null, "加载失败，请重试", callback);
                }
            }
        });
    }

    private void postResult(int seq, JSONObject json, String message, ResultCallback callback) {
        // Hops to the UI thread, since handleResult changes views and fields the UI thread also
        // reads.
        runOnUiThread(() -> handleResult(seq, json, message, callback));
    }

    private void handleResult(int seq, JSONObject json, String message, ResultCallback callback) {
        // Stale or post-destroy results return without clearing loading; only onDestroy changes
        // the sequence outside doRequest, and it also clears alive.
        if (!alive || seq != requestSeq) {
            return;
        }
        loading = false;
        // Clearing before both the error and the render paths makes each result replace the whole
        // list.
        listContainer.removeAllViews();
        if (json == null) {
            statusText.setText(message);
            // Retry always calls loadPage, so a failed enable offers a reload of the invite rather
            // than a repeat of the PUT.
            addButton("重试", this::loadPage);
            return;
        }
        try {
            statusText.setText("");
            // Any exception thrown while rendering, not only JSONException, is caught below and
            // turned into a retry.
            callback.accept(json);
        } catch (Exception e) {
            statusText.setText("返回数据异常，请重试");
            addButton("重试", this::loadPage);
        }
    }

    private interface ResultCallback {
        void accept(JSONObject json) throws JSONException;
    }

    private void onAddFriendClick(String friendUid, JSONObject row, Button button, View v) {
        // Also ignores taps while a page load is running, so a row about to be rebuilt is not
        // acted on.
        if (loading || pendingRequests.contains(friendUid) || sentRequests.contains(friendUid)) {
            return;
        }
        String vercode = row.optString("vercode");
        // vercode comes from the list response and is required by applyAddFriend; without it the
        // user is asked to reload.
        if (vercode.isEmpty()) {
            Toast.makeText(this, "无法读取好友来源，请刷新列表后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogHelper.getInstance().showInputDialog(
            this,
            "申请添加好友",
            "发送好友申请，等待对方确认",
            "",
            "好友申请说明",
            100,
            remark -> sendFriendRequest(friendUid, button, vercode, remark)
        );
    }

    private void sendFriendRequest(String friendUid, Button button, String vercode, String remark) {
        // add returns false when the uid is already pending, so two confirmed dialogs cannot send
        // the same request twice.
        if (!alive || !pendingRequests.add(friendUid)) {
            return;
        }
        button.setEnabled(false);
        button.setText("发送中…");
        // The callback thread is not fixed here, so the result is always posted to the UI thread
        // before views change.
        FriendApplyModel.getInstance().applyAddFriend(
            friendUid,
            vercode,
            remark,
            (code, message) -> postFriendResult(friendUid, button, code, message)
        );
    }

    private void postFriendResult(String friendUid, Button button, int code, String message) {
        runOnUiThread(() -> handleFriendResult(friendUid, code, button, message));
    }

    private void handleFriendResult(String friendUid, int code, Button button, String message) {
        // Removed before the alive check so the set is cleaned up even after destroy.
        pendingRequests.remove(friendUid);
        if (!alive) {
            return;
        }
        // A row rebuilt while the request ran holds a new button for this uid.
        Button shown = listContainer.findViewWithTag(friendUid);
        if (shown != null) {
            button = shown;
        }
        // Only code 200 marks the request as sent; any other code restores the button and shows
        // the returned message.
        if (code == 200) {
            sentRequests.add(friendUid);
            button.setText("已申请");
            Toast.makeText(this, "好友申请已发送，等待对方确认", Toast.LENGTH_SHORT).show();
        } else {
            button.setText("加为好友");
            button.setEnabled(true);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void openUserDetail(String friendUid, View v) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra("uid", friendUid);
        startActivity(intent);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("芒果聊天邀请", text));
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels: with density 2.75, dp(16) is 16 × 2.75 = 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Clearing alive and bumping the sequence before cancelling makes any callback already
        // posted to the UI thread return without touching views.
        alive = false;
        requestSeq++;
        httpClient.dispatcher().cancelAll();
        super.onDestroy();
    }
}
