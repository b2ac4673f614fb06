/*
 * Drives MangoCommunityActivity for group g1 through the Screens helpers: launch signs in and
 * builds the screen, open also waits for it to load, invites opens Ann's invites tab and join
 * walks a non-member through an invite link. The tests cover polls, a capped activity, the invite
 * life cycle and how server errors, an expired login and network failures reach the user as
 * toasts. server always holds the one returned by the latest sign-in, whose state JSON the tests
 * read.
 */
package com.mangomsg.chat;

import static com.mangomsg.chat.Screens.click;
import static com.mangomsg.chat.Screens.dialog;
import static com.mangomsg.chat.Screens.find;
import static com.mangomsg.chat.Screens.type;
import static com.mangomsg.chat.Screens.waitFor;
import static com.mangomsg.chat.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.community.MangoCommunityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private StandInServer server;

    private View launch(String uid, String token, String name, String itemId) throws Exception {
        // A non-empty itemId opens that item directly, as Bob's launch of the full activity shows.
        server = Screens.signIn(uid, token, name);
        return Robolectric.buildActivity(MangoCommunityActivity.class, new Intent().putExtra("group_no", "g1").putExtra("item_id", itemId))
                .setup().get().getWindow().getDecorView();
    }

    private View open(String uid, String token, String name, String itemId) throws Exception {
        View root = launch(uid, token, name, itemId);
        // Either text ends the wait, so open returns once the screen has loaded in whichever state
        // it shows.
        waitFor(() -> find(root, "刷新") != null || find(root, "使用邀请") != null);
        return root;
    }

    /** Ann's invites tab, once loaded. */
    private View invites() throws Exception {
        View root = open("u1", "t1", "Ann", "");
        click(root, "邀请");
        waitForText(root, "邀请记录");
        return root;
    }

    /** Opens the invite link as a user outside the group and asks to join. */
    private void join(String uid, String token, String name, String url) throws Exception {
        // Uses launch, not open, and waits for the not-a-member toast before going to the invites
        // tab.
        View root = launch(uid, token, name, "");
        toastIs("你不是该群成员");
        click(root, "邀请");
        click(root, "使用邀请");
        type(dialog("查看邀请"), 0, url);
        click(dialog("查看邀请"), "查看邀请");
        click(dialog("芒果读书会"), "确认加入");
    }

    private void toastIs(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createsAPollVotesAndShowsCountsNamesAndClosing() throws Exception {
        View root = open("u1", "t1", "Ann", "");
        click(root, "＋ 发起投票");
        View form = dialog("发起群投票");
        type(form, 0, "周末读什么");
        // A blank line and padding are dropped, leaving two options, 三体 and 活着, as the counts
        // below show.
        type(form, 2, "三体\n\n  活着 \n");
        Screens.all(form, CheckBox.class).get(1).setChecked(false);
        click(form, "确认创建");
        waitForText(root, "投票详情");
        ((CompoundButton) find(root, "活着")).setChecked(true);
        click(root, "提交投票");
        waitForText(root, "1人已投票 · 你已投票");
        // One voter: 1 of 1 is 100% and 0 of 1 is 0%.
        assertTrue(find(root, "活着   1票 · 100%") != null && find(root, "三体   0票 · 0%") != null);
        click(root, "查看实名投票");
        // Named results list the voter with the choice.
        dialog("Ann · 活着");

        click(root, "结束投票");
        click(dialog("确认结束？"), "结束");
        waitForText(root, "本次投票已结束，结果已保留。");
        click(root, "‹ 当前投票与活动");
        // The closed poll no longer counts as in progress.
        waitForText(root, "暂无进行中的投票");

        click(root, "＋ 发起投票");
        form = dialog("发起群投票");
        type(form, 0, "带什么零食");
        type(form, 2, "薯片\n坚果\n水果");
        // The first box makes the poll multiple choice, as the hint awaited below shows.
        Screens.all(form, CheckBox.class).get(0).setChecked(true);
        click(form, "确认创建");
        waitForText(root, "可选择多项，提交后不能修改。");
        ((CompoundButton) find(root, "薯片")).setChecked(true);
        ((CompoundButton) find(root, "水果")).setChecked(true);
        click(root, "提交投票");
        waitForText(root, "水果   1票 · 100%");
        // Shares are per voter: one voter choosing two options gives each 100%.
        assertTrue(find(root, "薯片   1票 · 100%") != null && find(root, "坚果   0票 · 0%") != null);
    }

    @Test
    public void signsUpToAnActivityUntilFull() throws Exception {
        View root = open("u1", "t1", "Ann", "");
        click(root, "活动报名");
        click(root, "＋ 创建活动");
        View form = dialog("创建群活动");
        type(form, 0, "江边夜跑");
        type(form, 2, "滨江公园");
        // A capacity of one, so Ann's own sign-up fills the activity.
        type(form, 3, "1");
        click(form, "确认创建");
        waitForText(root, "活动详情");
        click(root, "我要报名");
        waitForText(root, "✓ 已报名，期待与你相见");
        assertTrue(find(root, "1 / 1 人报名") != null && find(root, "📍 滨江公园") != null);
        click(root, "查看报名名单");
        dialog("Ann");
        // The new item's id is read from server state to open it directly as Bob.
        String id = server.state.getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("id");

        View bob = open("u2", "t2", "Bob", id);
        waitForText(bob, "名额已满，可稍后刷新");
        click(bob, "我要报名");
        toastIs("活动已满员");
        // The roster button is hidden from Bob.
        assertNull(find(bob, "查看报名名单"));
    }

    @Test
    public void invitesAreCreatedUsedApprovedAndRevoked() throws Exception {
        View root = invites();
        click(root, "创建邀请");
        View form = dialog("创建邀请");
        type(form, 0, "24");
        type(form, 1, "5");
        click(form, "生成邀请");
        click(dialog("邀请已生成"), "复制邀请");
        String url = ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link carries a 64-character lowercase hex code in its fragment.
        assertTrue(url.matches("https://web\\.chatapp\\.example/#mango_invite=[0-9a-f]{64}"));
        // 5 is the use limit typed above.
        waitForText(root, "使用 0 / 5 次");

        join("u3", "t3", "Cai", url);
        toastIs("申请已提交，等待管理员审核");

        root = invites();
        click(root, "批准");
        waitForText(root, "暂无待审核申请");
        JSONObject members = server.state.getJSONArray("groups").getJSONObject(0).getJSONObject("members");
        // Approval adds u3 to the first group's members map.
        assertEquals(0, members.getIntValue("u3"));
        join("u4", "t4", "Dan", url);
        toastIs("申请已提交，等待管理员审核");
        root = invites();
        click(root, "拒绝");
        waitForText(root, "暂无待审核申请");
        join("u4", "t4", "Dan", url);
        // Dan's retry after rejection is answered with the rejection rather than a new request.
        toastIs("申请已被拒绝");
        root = invites();
        // Three join attempts leave two counted uses.
        waitForText(root, "使用 2 / 5 次");
        click(root, "撤销邀请");
        click(dialog("撤销邀请？"), "撤销");
        waitForText(root, "已撤销");
    }

    @Test
    public void showsServerMessagesExpiredLoginAndNetworkFailures() throws Exception {
        View root = open("u1", "t1", "Ann", "");
        click(root, "＋ 发起投票");
        View form = dialog("发起群投票");
        type(form, 0, "只有一个选项");
        type(form, 2, "唯一");
        click(form, "确认创建");
        // The server's rule text is shown as the toast.
        toastIs("投票需要2～12个选项");

        // Without group_no the screen shows only a hint to enter from a group chat.
        View hint = Robolectric.buildActivity(MangoCommunityActivity.class).setup().get().getWindow().getDecorView();
        waitForText(hint, "请从群聊进入群空间");

        // A token of "expired" is answered with the login-expired toast.
        launch("u9", "expired", "Nobody", "");
        toastIs("登录已过期，请重新登录");

        Screens.offline(() -> {
            Robolectric.buildActivity(MangoCommunityActivity.class, new Intent().putExtra("group_no", "g1")).setup();
            toastIs("网络连接失败，请重试");
        });

        // Clears the offline toast, which has the same text as the one awaited next.
        ShadowToast.reset();
        server.cutReplyTo = "/v1/community/groups/g1/items";
        try {
            launch("u1", "t1", "Ann", "");
            toastIs("网络连接失败，请重试");
        } finally {
            // Clears the cut so later requests are answered in full.
            server.cutReplyTo = null;
        }
    }
}
