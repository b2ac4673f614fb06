/*
 * Drives a group space screen with three tabs (polls, event sign-ups and invites) whose whole UI
 * is built in code and redrawn from JSON fetched over HTTPS. Startup first fetches the user's
 * groups to learn their role in the current group, then loads the list of open items or, when an
 * item id is set, that one item in detail. Every button goes through runIfIdle and every request
 * through requestApi, which share the loading flag, so only one request is in flight at a time.
 * Each write (vote, sign-up, close, approve, revoke) posts and then calls reloadItems. requestSeq
 * lets a callback tell whether a newer load has started since it was sent.
 */
package com.chat.uikit.community;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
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
import org.json.JSONTokener;

import com.chat.base.config.UserSession;

/**
 * Keeps all screen state in fields that are read and written only on the UI thread, because the
 * network callbacks post their work back with runOnUiThread.
 */
public class MangoCommunityActivity extends AppCompatActivity {
    /**
     * Receives the parsed 2xx body, a JSONArray or a JSONObject depending on the endpoint;
     * implementations cast it themselves, and a JSONException or bad cast they throw is caught in
     * onResponse and shown as the generic data error.
     */
    private interface ResponseCallback { void onResult(Object body) throws JSONException; }
    /**
     * The call timeout bounds the whole call, from connect to the end of the body read; a timeout
     * arrives through onFailure like any other network error.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
    private LinearLayout rootLayout, contentLayout, tabLayout;
    private TextView titleView;
    /**
     * kind is "poll", "activity" or "invite". An empty itemId means list mode and a non-empty one
     * means detail mode. An empty groupNo means no group was given, and reloadItems then shows
     * only a prompt.
     */
    private String groupNo = "", kind = "poll", itemId = "";
    /**
     * A role above zero unlocks invite creation and the join-request and invite lists in
     * showInviteSection. requestSeq only ever grows, and callbacks compare against it to drop
     * stale results.
     */
    private int role = 0, requestSeq = 0;
    /**
     * loading is true while a request is in flight and makes requestApi and runIfIdle refuse new
     * work. active turns false once in onDestroy and stays false.
     */
    private boolean loading = false, active = true;
    /**
     * Holds the last list response, or a one-element array wrapping the detail item, so
     * renderItems can loop over both cases the same way.
     */
    private JSONArray items = new JSONArray();

    /**
     * Reads the group and optional item id from the launching intent, with null treated as empty,
     * so a launch with item_id set opens straight into that item's detail. The layout is root,
     * then back button, title, tab row, and a weighted ScrollView that fills the rest. Loading
     * starts with the groups request, whose callback findGroupRole then calls reloadItems.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); if (getSupportActionBar() != null) getSupportActionBar().hide(); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); groupNo = getIntent().getStringExtra("group_no"); if (groupNo == null) groupNo = ""; itemId = getIntent().getStringExtra("item_id"); if (itemId == null) itemId = ""; rootLayout = createColumn(); rootLayout.setFitsSystemWindows(true); rootLayout.setBackgroundColor(Color.rgb(246, 249, 246)); setContentView(rootLayout); addButton(rootLayout, "‹ 返回", this::finish); titleView = addText(rootLayout, "🥭 星聊群空间", 22); tabLayout = new LinearLayout(this); rootLayout.addView(tabLayout); for (String tab : new String[]{"poll", "activity", "invite"}) { Button button = new Button(this); button.setText(tab.equals("poll") ? "群投票" : tab.equals("activity") ? "活动报名" : "邀请"); tabLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); button.setOnClickListener(v -> selectTab(tab, v)); } ScrollView scrollView = new ScrollView(this); rootLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); scrollView.addView(contentLayout = createColumn()); addText(contentLayout, "正在加载…", 16); requestApi("groups", null, this::findGroupRole); }
    /**
     * active is cleared first so that UI runnables already queued by callbacks return without
     * touching views. Bumping requestSeq also makes any queued render step stale. cancelAll makes
     * in-flight calls end in onFailure, which then skips its toast.
     */
    @Override protected void onDestroy() { active = false; requestSeq++; httpClient.dispatcher().cancelAll(); super.onDestroy(); }
    /**
     * Switching is refused while a request runs, because reloadItems' requestApi call would
     * silently drop the load and leave the new tab showing the old kind's content.
     */
    private void selectTab(String newKind, View v) { if (loading) return; kind = newKind; itemId = ""; reloadItems(); }
    /**
     * The first group whose group_no matches sets the role. If none matches, role stays 0 and the
     * user sees member-level controls. The items load runs either way.
     */
    private void findGroupRole(Object body) throws JSONException { JSONArray groups = (JSONArray) body; for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.getJSONObject(i); if (groupNo.equals(group.optString("group_no"))) { role = group.optInt("role"); break; } } reloadItems(); }
    // Each reload bumps requestSeq so that responses of older loads are ignored.
    private void reloadItems() { if (groupNo.isEmpty()) { contentLayout.removeAllViews(); addText(contentLayout, "请从群聊进入群空间", 16); return; } int currentSeq = ++requestSeq; if (itemId.isEmpty() && kind.equals("invite")) { tabLayout.setVisibility(View.VISIBLE); titleView.setText("🥭 星聊群空间"); showInviteSection(currentSeq); return; } requestApi(groupPath() + "/items" + (itemId.isEmpty() ? "" : "/" + Uri.encode(itemId)), null, body -> onItemsLoaded(currentSeq, body)); }
    /**
     * A stale response is dropped before it can overwrite items. In detail mode kind is taken from
     * the item itself, so an item opened from an intent renders with the right layout even if it
     * differs from the current tab.
     */
    private void onItemsLoaded(int currentSeq, Object body) throws JSONException { if (currentSeq != requestSeq) return; if (itemId.isEmpty()) items = (JSONArray) body; else { JSONObject item = (JSONObject) body; items = new JSONArray().put(item); kind = item.getString("kind"); } renderItems(); }
    /**
     * An item counts as closed when flagged or when its deadline in epoch seconds is at or before
     * now. Lists show only open items of the current kind, while detail shows the item either way.
     * Poll choices are not in a RadioGroup, so in single-choice mode the listener unchecks the
     * others itself, and each of those fires with false and removes its index from the shared
     * selected set. The percentage example: 3 of 7 votes gives round(42.86) = 43, and a total of 0
     * shows 0%. The bar's max is kept at 1 or more.
     */
    private void renderItems() throws JSONException { contentLayout.removeAllViews(); boolean detail = !itemId.isEmpty(); tabLayout.setVisibility(detail ? View.GONE : View.VISIBLE); titleView.setText(!detail ? "🥭 星聊群空间" : kind.equals("poll") ? "投票详情" : "活动详情"); if (detail) addButton(contentLayout, "‹ 当前投票与活动", this::clearSelection); else {addText(contentLayout, kind.equals("poll") ? "一起做决定" : "期待每一次相聚", 26); addText(contentLayout, "只显示进行中的项目，每个项目独立打开。", 14); addButton(contentLayout, kind.equals("poll") ? "＋ 发起投票" : "＋ 创建活动", this::createItem);} addButton(contentLayout, "刷新", this::reloadItems); int shown = 0; for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (!kind.equals(item.optString("kind"))) continue; boolean closed = item.optBoolean("closed") || item.optLong("deadline") <= System.currentTimeMillis() / 1000L; if (detail || !closed) { shown++; LinearLayout card = createColumn(); card.setBackground(roundedBackground(Color.WHITE, 22)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(8), 0, dp(8)); contentLayout.addView(card, params); JSONObject config = item.getJSONObject("config"); String id = item.getString("id"); if (!detail) { addText(card, kind.equals("poll") ? "🗳 进行中的投票" : "📅 开放报名", 13); addText(card, item.optString("title"), 22); addText(card, item.optInt("total") + "人参与 · 截止 " + formatTime(item.optLong("deadline")), 13); addButton(card, kind.equals("poll") ? "查看这项投票 →" : "查看这项活动 →", () -> selectItem(id)); } else { boolean joined = item.optBoolean("joined"); addText(card, closed ? "已结束" : kind.equals("poll") ? "投票中 · " + (config.optBoolean("anonymous") ? "匿名" : "实名") : "报名中", 13); addText(card, item.optString("title"), 28); if (!item.optString("detail").isEmpty()) { addText(card, kind.equals("poll") ? "投票说明" : "活动说明与报名要求", 13); addText(card, item.optString("detail"), 16); } addText(card, "截止：" + formatTime(item.optLong("deadline")), 13); if (kind.equals("poll")) { JSONArray options = config.getJSONArray("options"); JSONArray counts = item.getJSONArray("counts"); JSONArray mine = item.optJSONArray("mine"); Set<Integer> selected = new HashSet<>(); if (mine != null) for (int j = 0; j < mine.length(); j++) selected.add(mine.getInt(j)); List<CompoundButton> choices = new ArrayList<>(); for (int j = 0; j < options.length(); j++) { CompoundButton option = config.optBoolean("multiple") ? new CheckBox(this) : new RadioButton(this); option.setText(options.getString(j) + "   " + counts.optInt(j) + "票 · " + (item.optInt("total") > 0 ? Math.round(counts.optInt(j) * 100f / item.optInt("total")) : 0) + "%"); option.setTextSize(16); option.setTextColor(Color.rgb(32, 56, 45)); option.setButtonTintList(ColorStateList.valueOf(primaryColor())); option.setPadding(dp(10), dp(12), dp(10), dp(12)); option.setBackground(roundedBackground(Color.rgb(243, 247, 244), 12)); option.setChecked(selected.contains(j)); option.setEnabled(!closed && !joined); card.addView(option); choices.add(option); int index = j; option.setOnCheckedChangeListener((button, checked) -> { if (checked) { if (!config.optBoolean("multiple")) { selected.clear(); for (int other = 0; other < choices.size(); other++) if (other != index) choices.get(other).setChecked(false); } selected.add(index); } else selected.remove(index); }); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(Math.max(item.optInt("total"), 1)); bar.setProgress(counts.optInt(j)); bar.setProgressTintList(ColorStateList.valueOf(primaryColor())); LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)); barParams.setMargins(dp(12), dp(4), dp(12), dp(10)); card.addView(bar, barParams);} addText(card, item.optInt("total") + "人已投票" + (joined ? " · 你已投票" : ""), 13); addText(card, closed ? "本次投票已结束，结果已保留。" : joined ? "感谢参与，你的选择已记录。" : config.optBoolean("multiple") ? "可选择多项，提交后不能修改。" : "请选择一项，提交后不能修改。", 13); if (!closed && !joined) addButton(card, "提交投票", () -> submitVote(selected, id)); if (!config.optBoolean("anonymous")) addButton(card, "查看实名投票", () -> showNamedVotes(item)); } else {addText(card, "📍 " + config.optString("location"), 15); addText(card, "开始：" + formatTime(config.optLong("starts_at")), 15); addText(card, item.optInt("total") + " / " + config.optInt("capacity") + " 人报名", 15); if (config.optInt("reminder_minutes") > 0) addText(card, "提前" + config.optInt("reminder_minutes") + "分钟群消息提醒", 13); addText(card, closed ? "报名已结束" : joined ? "✓ 已报名，期待与你相见" : item.optInt("total") >= config.optInt("capacity") ? "名额已满，可稍后刷新" : "确认时间、地点及要求后即可报名。", 14); if (!closed) addButton(card, joined ? "退出报名" : "我要报名", () -> toggleSignup(joined, item, config, id)); if (item.optBoolean("can_manage")) addButton(card, "查看报名名单", () -> showSignupRoster(item)); } if (item.optBoolean("can_manage") && !closed) addButton(card, "结束" + (kind.equals("poll") ? "投票" : "报名"), () -> confirmCloseItem(id)); }
        }
        }
        // shown counts the cards actually added; in detail mode it is 0 only if the item's kind
        // fails the match, since kind was just copied from that item.
        if (shown == 0) addText(contentLayout, kind.equals("poll") ? "暂无进行中的投票，发起一个新决定吧。" : "暂无开放报名的活动，计划下一次相聚吧。", 16);
    }
    /**
     * An empty selection is stopped here without any request. The chosen indices are sent in the
     * set's iteration order, not in the order they were tapped.
     */
    private void submitVote(Set<Integer> selected, String id) { if (selected.isEmpty()) { toast("请选择投票选项"); return; } postGroupAction(groupPath() + "/items/" + id + "/respond", buildParams("choices", new JSONArray(selected))); }
    private void showNamedVotes(JSONObject item) { showParticipants(item); }
    /**
     * Joined users send withdraw=true and others send withdraw=false to sign up. The full check
     * uses the total and capacity from the last load, so it applies only when joining, and a stale
     * count can still let a sign-up request through.
     */
    private void toggleSignup(boolean joined, JSONObject item, JSONObject config, String id) { if (!joined && item.optInt("total") >= config.optInt("capacity")) toast("活动已满员"); else postGroupAction(groupPath() + "/items/" + id + "/respond", buildParams("withdraw", joined)); }
    /**
     * Closing happens only after the user confirms, and the negative button just dismisses the
     * dialog.
     */
    private void confirmCloseItem(String id) { new AlertDialog.Builder(this).setTitle("确认结束？").setMessage("已有结果保留，不再接受新提交。").setNegativeButton("取消", null).setPositiveButton("结束", (d, w) -> closeItem(id, d, w)).show(); }
    /**
     * buildParams() gives an empty but non-null object, which makes requestApi send a POST with
     * body "{}" instead of a GET.
     */
    private void closeItem(String id, DialogInterface d, int w) { postGroupAction(groupPath() + "/items/" + id + "/close", buildParams()); }
    /**
     * Members with a role of 0 or below get only the "use invite" entry. Admins trigger a chain of
     * requests (join requests, then invites), each step carrying currentSeq so a tab switch midway
     * stops the chain from drawing into the new screen.
     */
    private void showInviteSection(int currentSeq) { contentLayout.removeAllViews(); addText(contentLayout, "把合适的人，邀请进来", 20); addButton(contentLayout, "使用邀请", this::showJoinInviteDialog); if (role <= 0) { addText(contentLayout, "群管理员可以创建和管理邀请", 14); return; } addButton(contentLayout, "创建邀请", this::showCreateInviteDialog); requestApi(groupPath() + "/requests", null, body -> renderJoinRequests(currentSeq, body)); }
    /**
     * The text typed into this dialog is read only when the positive button is pressed.
     */
    private void showJoinInviteDialog() { EditText input = new EditText(this); input.setHint("粘贴星聊邀请"); new AlertDialog.Builder(this).setTitle("使用邀请").setView(input).setNegativeButton("取消", null).setPositiveButton("查看邀请", (d, w) -> previewInviteFromInput(input, d, w)).show(); }
    /**
     * Accepts either a bare token or an https link on one of the listed hosts. For a link, the
     * fragment is reparsed as a query string so that parameters placed after '#' can be read, with
     * mango_invite preferred over invite. For example a fragment "invite=<64 hex>" becomes
     * "?invite=<64 hex>". If parsing throws, the raw text goes on to the check, which requires
     * exactly 64 lowercase hex characters.
     */
    private void previewInviteFromInput(EditText input, DialogInterface d, int w) { String token = input.getText().toString().trim(); try { Uri uri = Uri.parse(token); if ("https".equals(uri.getScheme()) && Arrays.asList("web.chatapp.example", "chatapp.example", "api.chatapp.example").contains(uri.getHost())) { uri = Uri.parse("https://chatapp.example/?" + uri.getFragment()); token = uri.getQueryParameter("mango_invite"); if (token == null) token = uri.getQueryParameter("invite"); } } catch (Exception ignored) {} if (token != null && token.matches("[a-f0-9]{64}")) { String finalToken = token; requestApi("invites/preview", buildParams("token", token), b -> showInvitePreview(finalToken, b)); } else toast("请粘贴有效的星聊邀请"); }
    /**
     * Shows what the server reports for the invite (group name, expiry, whether approval is needed
     * and the uses left) and joins only after the user confirms.
     */
    private void showInvitePreview(String token, Object body) { JSONObject j = (JSONObject) body; new AlertDialog.Builder(this).setTitle(j.optString("name")).setMessage("有效期至 " + formatTime(j.optLong("expires_at")) + "\n" + (j.optBoolean("approval") ? "加入需管理员审核" : "确认后加入") + " · 剩余" + j.optInt("remaining") + "次").setNegativeButton("取消", null).setPositiveButton("确认加入", (d, w) -> acceptInvite(token, d, w)).show(); }
    /**
     * The token was already checked in previewInviteFromInput; the server's answer is a join state
     * handled by onJoinRequestStatus.
     */
    private void acceptInvite(String token, DialogInterface d, int w) { requestApi("invites/accept", buildParams("token", token), this::onJoinRequestStatus); }
    /**
     * Any state other than "pending" or "joined" is reported as rejected. On "joined" the screen
     * switches to the new group, and the role is reset to 0 before the groups are fetched again,
     * so no admin controls from the old group carry over.
     */
    private void onJoinRequestStatus(Object body) { JSONObject response = (JSONObject) body; String state = response.optString("state"); toast(state.equals("pending") ? "申请已提交，等待管理员审核" : state.equals("joined") ? "已加入群聊" : "申请已被拒绝"); if (state.equals("joined")) { groupNo = response.optString("group_no"); role = 0; requestApi("groups", null, this::updateGroupRole); } }
    /**
     * Unlike findGroupRole this loop does not break, so the last matching entry wins. Role stays 0
     * when the group is absent, and the reload follows in every case.
     */
    private void updateGroupRole(Object body) throws JSONException { JSONArray groups = (JSONArray) body; for (int i = 0; i < groups.length(); i++) if (groupNo.equals(groups.getJSONObject(i).optString("group_no"))) role = groups.getJSONObject(i).optInt("role"); reloadItems(); }
    /**
     * Appends below the header that showInviteSection already drew rather than clearing it. The
     * boolean loop makes one approve and one reject button per request, each lambda capturing its
     * own value. The invites request is started from inside this callback.
     */
    private void renderJoinRequests(int currentSeq, Object body) throws JSONException { if (currentSeq != requestSeq) return; JSONArray array = (JSONArray) body; addText(contentLayout, "入群申请", 18); if (array.length() == 0) addText(contentLayout, "暂无待审核申请", 14); for (int i = 0; i < array.length(); i++) { JSONObject request = array.getJSONObject(i); LinearLayout layout = createColumn(); contentLayout.addView(layout); addText(layout, request.optString("name", "群成员"), 16); for (boolean approve : new boolean[]{true, false}) addButton(layout, approve ? "批准" : "拒绝", () -> approveRequest(request, approve)); } requestApi(groupPath() + "/invites", null, b -> renderInvites(currentSeq, b)); }
    /**
     * The path names both the invite and the applicant's uid, and the body carries the decision as
     * approve true or false.
     */
    private void approveRequest(JSONObject request, boolean approve) { postGroupAction(groupPath() + "/requests/" + request.optString("invite_id") + "/" + Uri.encode(request.optString("uid")), buildParams("approve", approve)); }
    /**
     * The status label is picked in the order revoked, expired, uses exhausted, valid; expiry
     * compares epoch seconds. The revoke button follows only valid (not revoked and not expired),
     * so an exhausted but unexpired invite can still be revoked.
     */
    private void renderInvites(int currentSeq, Object body) throws JSONException { if (currentSeq != requestSeq) return; addText(contentLayout, "邀请记录", 18); JSONArray array = (JSONArray) body; for (int i = 0; i < array.length(); i++) { JSONObject invite = array.getJSONObject(i); LinearLayout layout = createColumn(); contentLayout.addView(layout); boolean valid = !invite.optBoolean("revoked") && invite.optLong("expires_at") > System.currentTimeMillis() / 1000; addText(layout, invite.optBoolean("revoked") ? "已撤销" : !valid ? "已过期" : invite.optInt("uses") >= invite.optInt("max_uses") ? "次数已用完" : "有效", 16); addText(layout, "使用 " + invite.optInt("uses") + " / " + invite.optInt("max_uses") + " 次\n有效期至 " + formatTime(invite.optLong("expires_at")), 14); if (valid) addButton(layout, "撤销邀请", () -> confirmRevokeInvite(invite)); } }
    private void confirmRevokeInvite(JSONObject invite) { new AlertDialog.Builder(this).setTitle("撤销邀请？").setMessage("新成员和未批准的申请将不能使用此邀请入群。").setNegativeButton("取消", null).setPositiveButton("撤销", (d, w) -> revokeInvite(invite, d, w)).show(); }
    /**
     * As with closing an item, the empty body makes this a POST; the reload afterwards redraws the
     * invite lists.
     */
    private void revokeInvite(JSONObject invite, DialogInterface d, int w) { postGroupAction(groupPath() + "/invites/" + invite.optString("id") + "/revoke", buildParams()); }
    private void showSignupRoster(JSONObject item) { showParticipants(item); }
    /**
     * Each participant becomes one line: the name (defaulting to a generic label) followed by the
     * text of each chosen option looked up by index in config.options. For example choices [0,2]
     * over options [A,B,C] gives "Name · A · C". Activity participants have no choices and show
     * just the name.
     */
    private void showParticipants(JSONObject item) { JSONArray array = item.optJSONArray("participants"); StringBuilder text = new StringBuilder(); if (array != null) for (int i = 0; i < array.length(); i++) { JSONObject participant = array.optJSONObject(i); text.append(participant.optString("name", "群成员")); JSONArray choices = participant.optJSONArray("choices"); if (choices != null) { JSONArray options = item.optJSONObject("config").optJSONArray("options"); for (int j = 0; j < choices.length(); j++) text.append(" · ").append(options.optString(choices.optInt(j))); } text.append('\n'); } new AlertDialog.Builder(this).setTitle(item.optString("kind").equals("poll") ? "实名投票" : "报名名单（仅组织者与管理员可见）").setMessage(text.length() == 0 ? "暂无参与记录" : text.toString()).setPositiveButton("关闭", null).show(); }
    /**
     * Defaults are 168 hours, 20 uses and approval on. The positive button is given a null
     * listener here and a real one once the dialog is shown.
     */
    private void showCreateInviteDialog() { LinearLayout layout = createColumn(); EditText hours = addEditField(layout, "有效期（小时，1～720）", "168", InputType.TYPE_CLASS_NUMBER); EditText uses = addEditField(layout, "最多使用次数（1～1000）", "20", InputType.TYPE_CLASS_NUMBER); CheckBox approval = new CheckBox(this); approval.setText("新成员需管理员审核"); approval.setChecked(true); layout.addView(approval); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("创建邀请").setView(layout).setNegativeButton("取消", null).setPositiveButton("生成邀请", null).create(); dialog.setOnShowListener(d -> bindInviteSubmit(dialog, hours, uses, approval, d)); dialog.show(); }
    // Replaces the positive button's handler so the dialog stays open until the request succeeds.
    private void bindInviteSubmit(AlertDialog dialog, EditText hours, EditText uses, CheckBox approval, DialogInterface d) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submitInvite(hours, uses, approval, dialog, v)); }
    /**
     * Non-numeric or empty fields throw NumberFormatException, which leads to the toast with the
     * dialog still open. The 1–720 and 1–1000 ranges in the labels are not checked here and are
     * left to the server.
     */
    private void submitInvite(EditText hours, EditText uses, CheckBox approval, AlertDialog dialog, View v) { try { requestApi(groupPath() + "/invites", buildParams("hours", Integer.parseInt(hours.getText().toString()), "max_uses", Integer.parseInt(uses.getText().toString()), "approval", approval.isChecked()), b -> showInviteCreated(dialog, b)); } catch (Exception error) { toast("请填写有效的期限与次数"); } }
    /**
     * The form dialog closes only after success, and the share/copy dialog follows. reloadItems
     * then redraws the invite section, since kind is still "invite" and itemId is empty, so the
     * new invite appears in the list.
     */
    private void showInviteCreated(AlertDialog dialog, Object body) throws JSONException { dialog.dismiss(); JSONObject invite = (JSONObject) body; String url = invite.getString("url"); new AlertDialog.Builder(this).setTitle("邀请已生成").setMessage("有效期至 " + formatTime(invite.getLong("expires_at")) + "。通过分享或复制邀请，发送给朋友。").setPositiveButton("分享邀请", (d, w) -> shareInvite(url, d, w)).setNeutralButton("复制邀请", (d, w) -> copyInvite(url, d, w)).setNegativeButton("关闭", null).show(); reloadItems(); }
    /**
     * The invite URL is sent as plain text through the system chooser.
     */
    private void shareInvite(String url, DialogInterface d, int w) { Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT, "邀请你加入星聊群聊：" + url); startActivity(Intent.createChooser(share, "分享星聊邀请")); }
    private void copyInvite(String url, DialogInterface d, int w) { ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); clipboard.setPrimaryClip(ClipData.newPlainText("星聊群邀请", url)); toast("邀请已复制"); }
    private void createItem() { showCreateDialog(kind); }
    /**
     * Only the fields for the given kind are created and the rest stay null, so submitItem touches
     * only its kind's fields. The default deadline is now plus 86400000 ms (one day) and the
     * default start is now plus 172800000 ms (two days). The locals are copied into effectively
     * final variables because the lambda must capture them.
     */
    private void showCreateDialog(String kind) { LinearLayout layout = createColumn(); ScrollView scroll = new ScrollView(this); scroll.addView(layout); EditText title = addEditField(layout, "标题", "", InputType.TYPE_CLASS_TEXT), detail = addEditField(layout, kind.equals("poll") ? "投票说明（可选）" : "活动说明与报名要求（可选）", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE), options = null, location = null, capacity = null; Button deadline = addDateButton(layout, kind.equals("poll") ? "投票截止时间" : "报名截止时间", System.currentTimeMillis() + 86400000L), start = null; CheckBox multiple = null, anonymous = null; Spinner reminder = null; if (kind.equals("poll")) { options = addEditField(layout, "选项（每行一个，2～12项）", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); options.setMinLines(3); multiple = new CheckBox(this); multiple.setText("允许多选"); layout.addView(multiple); anonymous = new CheckBox(this); anonymous.setText("匿名投票"); anonymous.setChecked(true); layout.addView(anonymous); addText(layout, "投票提交后不能修改或撤回。", 13);} else { start = addDateButton(layout, "活动开始时间", System.currentTimeMillis() + 172800000L); location = addEditField(layout, "活动地点", "", InputType.TYPE_CLASS_TEXT); capacity = addEditField(layout, "人数上限", "20", InputType.TYPE_CLASS_NUMBER); addText(layout, "群消息提醒", 14); reminder = new Spinner(this); reminder.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"不提醒", "提前15分钟", "提前1小时", "提前1天"})); layout.addView(reminder); } AlertDialog dialog = new AlertDialog.Builder(this).setTitle(kind.equals("poll") ? "发起群投票" : "创建群活动").setView(scroll).setNegativeButton("取消", null).setPositiveButton("确认创建", null).create(); EditText optionsField = options, locationField = location, capacityField = capacity; Button startButton = start; CheckBox multipleBox = multiple, anonymousBox = anonymous; Spinner reminderSpinner = reminder; dialog.setOnShowListener(d -> bindSubmitButton(dialog, kind, title, detail, deadline, optionsField, multipleBox, anonymousBox, startButton, locationField, capacityField, reminderSpinner, d)); dialog.show(); }
    private void bindSubmitButton(AlertDialog dialog, String kind, EditText title, EditText detail, Button deadline, EditText options, CheckBox multiple, CheckBox anonymous, Button start, EditText location, EditText capacity, Spinner reminder, DialogInterface d) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submitItem(kind, title, detail, deadline, options, multiple, anonymous, start, location, capacity, reminder, dialog, v)); }
    /**
     * The deadline and start are kept in button tags as milliseconds and sent as seconds. Option
     * lines are trimmed and blank ones dropped, so "Tea\n\n Coffee " becomes ["Tea","Coffee"]. The
     * reminder spinner position maps to 0, 15, 60 or 1440 minutes. Any parse error leads to the
     * toast and the dialog stays open.
     */
    private void submitItem(String kind, EditText title, EditText detail, Button deadline, EditText options, CheckBox multiple, CheckBox anonymous, Button start, EditText location, EditText capacity, Spinner reminder, AlertDialog dialog, View v) { if (loading) return; try { JSONObject body = buildParams("kind", kind, "title", title.getText().toString().trim(), "detail", detail.getText().toString(), "deadline", ((long) deadline.getTag()) / 1000L); if (kind.equals("poll")) { JSONArray list = new JSONArray(); for (String line : options.getText().toString().split("\n")) if (!line.trim().isEmpty()) list.put(line.trim()); body.put("options", list).put("multiple", multiple.isChecked()).put("anonymous", anonymous.isChecked());} else body.put("starts_at", ((long) start.getTag()) / 1000L).put("location", location.getText().toString()).put("capacity", Integer.parseInt(capacity.getText().toString())).put("reminder_minutes", new int[]{0, 15, 60, 1440}[reminder.getSelectedItemPosition()]); requestApi(groupPath() + "/items", body, b -> onItemCreated(dialog, b)); } catch (Exception error) { toast("请完整填写活动信息与人数"); } }
    /**
     * The new item's id is selected, so the reload opens its detail view instead of the list.
     */
    private void onItemCreated(AlertDialog dialog, Object body) throws JSONException { itemId = ((JSONObject) body).getString("id"); dialog.dismiss(); reloadItems(); }
    private void selectItem(String id) { itemId = id; reloadItems(); }
    private void clearSelection() { itemId = ""; reloadItems(); }
    /**
     * Takes epoch seconds and formats them in the device's default locale and time zone, short
     * date and time.
     */
    private String formatTime(long seconds) { return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(seconds * 1000)); }
    private LinearLayout createColumn() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(12), dp(16), dp(12)); return layout; }
    /**
     * Sizes of 20sp and above are made bold, which is how titles stand out from body text.
     */
    private TextView addText(LinearLayout layout, String text, int sizeSp) { TextView view = new TextView(this); view.setText(text); view.setTextSize(sizeSp); if (sizeSp >= 20) view.setTypeface(null, android.graphics.Typeface.BOLD); view.setTextColor(Color.rgb(32, 56, 45)); view.setPadding(0, dp(6), 0, dp(6)); layout.addView(view); return view; }
    private EditText addEditField(LinearLayout layout, String label, String value, int inputType) { addText(layout, label, 14); EditText edit = new EditText(this); edit.setText(value); edit.setInputType(inputType); layout.addView(edit); return edit; }
    /**
     * The tag holds the time as a boxed Long in milliseconds, which pickDate and submitItem read
     * back with a (long) cast.
     */
    private Button addDateButton(LinearLayout layout, String label, long milliseconds) { addText(layout, label, 14); Button button = new Button(this); button.setTag(milliseconds); button.setText(formatTime(milliseconds / 1000)); layout.addView(button); button.setOnClickListener(v -> pickDate(button, v)); return button; }
    /**
     * A date is picked first, then a time in 24-hour form, with seconds set to zero. The picker's
     * 0-based month feeds straight into Calendar.set, which also counts months from 0.
     */
    private void pickDate(Button button, View v) { Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis((long) button.getTag()); new DatePickerDialog(this, (dp, y, m, d) -> { calendar.set(y, m, d); new TimePickerDialog(this, (tp, h, min) -> { calendar.set(Calendar.HOUR_OF_DAY, h); calendar.set(Calendar.MINUTE, min); calendar.set(Calendar.SECOND, 0); button.setTag(calendar.getTimeInMillis()); button.setText(formatTime(calendar.getTimeInMillis() / 1000)); }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(); }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(); }
    /**
     * The style is chosen from the label text: "submit vote" and "sign up" are primary, and labels
     * starting with the end prefix or equal to "withdraw" are shown as danger. Every click goes
     * through runIfIdle.
     */
    private void addButton(LinearLayout layout, String text, Runnable action) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(15); boolean primary = text.equals("提交投票") || text.equals("我要报名"), danger = text.startsWith("结束") || text.equals("退出报名"); button.setTextColor(primary ? Color.WHITE : danger ? Color.rgb(176, 53, 53) : primaryColor()); button.setBackground(roundedBackground(primary ? primaryColor() : danger ? Color.rgb(255, 239, 239) : Color.rgb(235, 245, 238), 14)); button.setPadding(dp(16), dp(12), dp(16), dp(12)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(5), 0, dp(5)); layout.addView(button, params); button.setOnClickListener(v -> runIfIdle(action, v)); }
    private GradientDrawable roundedBackground(int color, int radiusDp) { GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(radiusDp)); return background; }
    private int primaryColor() { return Color.rgb(25, 110, 79); }
    /**
     * The group number is URL-encoded so it forms a single path segment.
     */
    private String groupPath() { return "groups/" + Uri.encode(groupNo); }
    /**
     * Arguments alternate key and value, and keys must be Strings. A call with no arguments
     * returns an empty object, which callers use to force a POST.
     */
    private JSONObject buildParams(Object... pairs) { JSONObject json = new JSONObject(); try { for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]); } catch (JSONException ignored) {} return json; }
    /**
     * Each action reloads the current view only when the server returns 2xx; errors leave the
     * screen as it was.
     */
    private void postGroupAction(String path, JSONObject body) { requestApi(path, body, this::onPostDone); }
    private void onPostDone(Object body) { reloadItems(); }
    /**
     * Taps while a request is running are ignored rather than queued.
     */
    private void runIfIdle(Runnable action, View v) { if (!loading) action.run(); }
    // Only one request runs at a time; nothing is sent or delivered once the activity is destroyed.
    private void requestApi(String path, JSONObject body, ResponseCallback callback) { if (loading || !active) return; loading = true; Request.Builder builder = new Request.Builder().url("https://api.chatapp.example/v1/community/" + path).header("token", UserSession.getInstance().getToken()).header("Cache-Control", "no-store"); if (body != null) builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())); httpClient.newCall(builder.build()).enqueue(new Callback() {
        // Also reached from onResponse when reading the body fails, and after cancelAll in
        // onDestroy. loading is reset even when inactive, but the toast is shown only while
        // active.
        @Override public void onFailure(Call call, IOException error) { runOnUiThread(() -> {loading = false; if (active) showError("网络连接失败，请重试"); });}
        // The body is read and the response closed on the network thread (a failed read ends in
        // onFailure), and only the text and status cross to the UI thread. loading is cleared
        // before the callback runs, so a callback may start the next request itself. A non-2xx
        // status shows the server's "msg" when the body is a JSON object. A parse error, an empty
        // 2xx body, or any exception thrown by the callback (a wrong cast or a missing field) ends
        // in the generic error toast.
        @Override public void onResponse(Call call, Response response) throws IOException { String text; try { text = response.body() == null ? "{}" : response.body().string(); } catch (IOException e) { onFailure(call, e); return; } finally { response.close(); } int status = response.code(); runOnUiThread(() -> { loading = false; if (!active) return; try { Object parsed = new JSONTokener(text).nextValue(); if (status >= 200 && status < 300) callback.onResult(parsed); else showError(status == 401 ? "登录已过期，请重新登录" : parsed instanceof JSONObject ? ((JSONObject) parsed).optString("msg", "操作失败") : "操作失败"); } catch (Exception e) { showError("数据处理失败，请刷新重试"); } }); }
    }); }
    private void showError(String message) { toast(message); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(16) = round(44.0) = 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
