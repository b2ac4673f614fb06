/*
 * Drives the chat and member-search screens under Robolectric against the server returned by
 * Screens.signIn, whose state JSON the tests edit and whose request log they read. save writes
 * messages straight into the IM SDK's local store, so screens find them without a sync; its
 * orderSeq of seq*1000+7 gives each message a known order position. One test checks the wallet
 * message row's status query and refresh, the others member search paging, opening a hit and error
 * handling.
 */
package com.mangomsg.chat;

import static com.mangomsg.chat.Screens.waitFor;
import static com.mangomsg.chat.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chat.base.entity.GlobalMessage;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.search.member.SearchWithMemberActivity;
import com.chat.base.views.BubbleLayout;
import com.chat.uikit.wallet.MangoWalletActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;
import com.xinbida.wukongim.entity.WKMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static void save(String channelId, byte channelType, String from, int type, long seq, String content) {
        WKMsg msg = new WKMsg();
        msg.channelID = channelId;
        msg.channelType = channelType;
        msg.fromUID = from;
        msg.type = type;
        msg.messageSeq = seq;
        // Example: seq 3 gives orderSeq 3007, the value the member-search test expects when a hit
        // opens the chat.
        msg.orderSeq = seq * 1000 + 7;
        msg.content = content;
        WKIM.getInstance().getMsgManager().saveMsg(msg);
    }

    @Test
    public void walletMessageShowsTheServersStatusAgainWhileShownAndOpensTheWallet() throws Exception {
        StandInServer server = Screens.signIn("u2", "t2", "Bob");
        // A held 8 USDT transfer from u1 to Bob, matching the first saved message's order id.
        server.state.getJSONObject("wallet").getJSONArray("orders").add(new JSONObject().fluentPut("id", "chat-o1").fluentPut("uid", "u1")
                .fluentPut("kind", "transfer").fluentPut("amount", "8.000000").fluentPut("status", "held").fluentPut("recipient_uid", "u2"));
        // Four wallet messages: a known order, an unknown red packet order, an empty order id and
        // an id containing a slash.
        save("u1", (byte) 1, "u1", 9802, 1, "{\"kind\":\"transfer\",\"order_id\":\"chat-o1\"}");
        save("u1", (byte) 1, "u1", 9802, 2, "{\"kind\":\"redpacket\",\"order_id\":\"missing\"}");
        save("u1", (byte) 1, "u1", 9802, 3, "{\"kind\":\"transfer\",\"order_id\":\"\"}");
        save("u1", (byte) 1, "u1", 9802, 4, "{\"kind\":\"transfer\",\"order_id\":\"o/1\"}");
        View root = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("channel_id", "u1").putExtra("channel_type", (byte) 1))
                .setup().get().getWindow().getDecorView();
        // The held order shows its amount with an unclaimed status and a prompt to open and check
        // it.
        waitForText(root, "8.000000 USDT · 待领取\n打开核对详情 →");
        // At least one message whose status can't be confirmed offers to query again.
        waitForText(root, "状态未核验 · 打开重新查询 →");
        assertTrue(Screens.texts(root).containsAll(java.util.List.of("USDT 好友转账", "USDT 红包", "不支持的资金消息")));
        // The order id is one path segment of the status query.
        waitFor(() -> { synchronized (server.requests) { return server.requests.stream().anyMatch(r -> r.startsWith("GET /v1/wallet/chat/orders/o%2F1?")); } });

        // The last order in the list is the one added above, so chat-o1 becomes claimed on the
        // server.
        server.state.getJSONObject("wallet").getJSONArray("orders").getJSONObject(server.state.getJSONObject("wallet").getJSONArray("orders").size() - 1).put("status", "claimed");
        // Moving the main looper's clock 15 seconds lets the chat's repeated status query run
        // while the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitForText(root, "8.000000 USDT · 已领取");

        Screens.first(root, BubbleLayout.class).performClick();
        Intent wallet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MangoWalletActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals("chat-o1", wallet.getStringExtra("order_id"));
        assertEquals("u1", wallet.getStringExtra("sender_uid"));
        assertEquals(1, wallet.getIntExtra("channel_type", 0));
    }

    @Test
    public void memberSearchPagesByTwentyAndOpensTheChatAtTheMessage() throws Exception {
        StandInServer server = Screens.signIn("u1", "t1", "Ann");
        // Clears earlier requests so the count of search calls below starts from zero.
        server.requests.clear();
        JSONArray messages = server.state.getJSONArray("messages");
        messages.clear();
        for (int seq = 1; seq <= 26; seq++) {
            // Only seq 26 is Ann's own, leaving 25 messages from u2 to find.
            String from = seq == 26 ? "u1" : "u2";
            messages.add(new JSONObject().fluentPut("message_seq", seq).fluentPut("channel_id", "g1").fluentPut("channel_type", 2)
                    .fluentPut("from_uid", from).fluentPut("type", 1).fluentPut("content", "第" + seq + "条").fluentPut("timestamp", 1760000000 + seq));
            // Each message also goes into the local store so the chat opened from a hit can show
            // it.
            save("g1", (byte) 2, from, 1, seq, "{\"content\":\"第" + seq + "条\"}");
        }
        WKChannelMember member = new WKChannelMember();
        member.channelID = "g1";
        member.channelType = 2;
        member.memberUID = "u2";
        member.memberName = "Bob";
        member.memberRemark = "鲍勃";
        WKIM.getInstance().getChannelMembersManager().save(member);
        // u2's personal channel remark; the screen is expected to show it over the member remark
        // and name.
        WKChannel channel = new WKChannel("u2", (byte) 1);
        channel.channelRemark = "老鲍";
        WKIM.getInstance().getChannelManager().saveOrUpdateChannel(channel);

        SearchWithMemberActivity activity = Robolectric.buildActivity(SearchWithMemberActivity.class,
                new Intent().putExtra("channelID", "g1").putExtra("fromUID", "u2")).setup().get();
        View root = activity.getWindow().getDecorView();
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) Screens.first(root, RecyclerView.class).getAdapter();
        // The first page holds 20 of the 25 hits.
        waitFor(() -> adapter.getData().size() == 20);
        assertTrue(Screens.texts(root).containsAll(java.util.List.of("查找成员消息", "老鲍", "第1条")));
        SmartRefreshLayout refresh = Screens.first(root, SmartRefreshLayout.class);
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second page adds the remaining 5, giving 25.
        waitFor(() -> adapter.getData().size() == 25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The footer closes after its animation, so the clock moves on while waiting.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Three search calls and an idle footer mean paging has finished.
            return server.requests.stream().filter(r -> r.contains("search/global")).count() == 3 && refresh.getState() == RefreshState.None;
        });
        // With no more data, a further load is refused and the list stays at 25.
        assertFalse(refresh.autoLoadMore());
        assertEquals(25, adapter.getData().size());

        RecyclerView list = Screens.first(root, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are searched, so the hit must be among the rows on screen.
            if (Screens.find(list.getChildAt(i), "第3条", true) != null) list.getChildAt(i).performClick();
        }
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // 3007 is seq 3 through save's seq*1000+7.
        assertEquals(3007, chat.getLongExtra("order_seq", 0));
        View chatRoot = Robolectric.buildActivity(ChatActivity.class, chat).setup().get().getWindow().getDecorView();
        assertTrue(Screens.find(chatRoot, "第3条") != null);
    }

    @Test
    public void memberSearchShowsTheServersErrorMessageAndAsksForAFailedPageAgain() throws Exception {
        StandInServer server = Screens.signIn("u3", "t3", "Cai");
        // Cai is not yet in g2, so the first search is refused with the server's message.
        Robolectric.buildActivity(SearchWithMemberActivity.class, new Intent().putExtra("channelID", "g2").putExtra("fromUID", "u2")).setup();
        waitFor(() -> "你不是该群成员".equals(ShadowToast.getTextOfLatestToast()));

        // The second group's members map; adding or removing u3 is how the test switches Cai's
        // membership.
        JSONObject members = server.state.getJSONArray("groups").getJSONObject(1).getJSONObject("members");
        for (int seq = 1; seq <= 21; seq++) {
            // 21 messages from u2, one more than a page, so a second page holds just 跑步21.
            server.state.getJSONArray("messages").add(new JSONObject().fluentPut("message_seq", 100 + seq).fluentPut("channel_id", "g2").fluentPut("channel_type", 2)
                    .fluentPut("from_uid", "u2").fluentPut("type", 1).fluentPut("content", "跑步" + seq));
        }
        members.put("u3", 0);
        View root = Robolectric.buildActivity(SearchWithMemberActivity.class, new Intent().putExtra("channelID", "g2").putExtra("fromUID", "u2"))
                .setup().get().getWindow().getDecorView();
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) Screens.first(root, RecyclerView.class).getAdapter();
        waitFor(() -> adapter.getData().size() == 20);
        SmartRefreshLayout refresh = Screens.first(root, SmartRefreshLayout.class);
        members.remove("u3");
        // Clears the first refusal so the wait below needs a new toast with the same text.
        ShadowToast.reset();
        // Cai is out again, so this page request fails with the server's message.
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "你不是该群成员".equals(ShadowToast.getTextOfLatestToast()));
        members.put("u3", 0);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // After rejoining, the next load asks for the page that failed rather than skipping
            // it.
            refresh.autoLoadMore();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitFor(() -> adapter.getData().size() == 21);
            // Index 20 is the 21st item, the one that page carries.
            assertEquals("跑步21", ((GlobalMessage) adapter.getData().get(20)).content);

            // A reply that breaks off mid-body is a network failure.
            server.cutReplyTo = "/v1/search/global";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The next load now meets a cut reply and ends in the network-failure toast.
            refresh.autoLoadMore();
            waitFor(() -> "网络连接失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the membership and uncut replies even when an assertion above fails.
            members.remove("u3");
            server.cutReplyTo = null;
        }
    }
}
