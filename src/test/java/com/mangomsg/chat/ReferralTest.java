package com.mangomsg.chat;

import static com.mangomsg.chat.Screens.click;
import static com.mangomsg.chat.Screens.dialog;
import static com.mangomsg.chat.Screens.find;
import static com.mangomsg.chat.Screens.waitFor;
import static com.mangomsg.chat.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.UserSession;
import com.chat.uikit.contacts.MangoReferralActivity;
import com.chat.uikit.user.UserDetailActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private StandInServer server;

    /**
     * The invite extra picks the mode: false shows the subordinate list, true the invite page.
     */
    private View open(String uid, String token, String name, boolean invite) throws Exception {
        server = Screens.signIn(uid, token, name);
        return Robolectric.buildActivity(MangoReferralActivity.class, new Intent().putExtra("invite", invite)).setup().get().getWindow().getDecorView();
    }

    private void search(View root, String keyword) throws InterruptedException {
        // The search box is the first EditText in the tree; the keyword takes effect only when the
        // search button is clicked.
        Screens.first(root, EditText.class).setText(keyword);
        click(root, "搜索");
    }

    @Test
    public void pagesSearchesRetriesAndOpensUsers() throws Exception {
        server = StandInServer.start();
        JSONArray users = server.state.getJSONArray("users");
        for (int i = 1; i <= 21 && users.size() < 10 + i; i++) {
            users.add(new JSONObject().fluentPut("uid", "s" + i).fluentPut("token", "").fluentPut("name", "Sub" + i).fluentPut("short_no", "2000" + i).fluentPut("parent", "u1"));
        }
        View root = open("u1", "t1", "Ann", false);
        waitForText(root, "共 23 位下级 · 第 1 页");
        click(root, "下一页");
        // With 23 users and a page size of 20, page 2 holds the last 3, Sub21 among them, and has
        // no next-page button.
        waitForText(root, "共 23 位下级 · 第 2 页");
        assertTrue(find(root, "Sub21") != null && find(root, "下一页") == null);
        click(root, "上一页");
        waitForText(root, "共 23 位下级 · 第 1 页");

        search(root, "B b");
        waitForText(root, "暂无符合条件的下级用户");
        // The keyword is sent percent-encoded, the space as %20, and a search restarts at page
        // index 1 with size 20.
        assertTrue(server.requests.contains("GET /v1/user/subordinates?page_index=1&page_size=20&keyword=B%20b"));
        search(root, "10000");
        waitForText(root, "共 2 位下级 · 第 1 页");
        // A row shows the name, two spaces and the short number in brackets, then a second line of
        // labels; 10000 matches both existing subordinates through their short numbers.
        assertTrue(find(root, "Cai  (100003)\n我的下级 · 用户 · 好友") != null);
        find(root, "Bob  (100002)").performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row passes the user's uid, u2, in the detail intent.
        assertEquals("u2", detail.getStringExtra("uid"));

        UserSession.getInstance().save("u1", "stale", "Ann");
        click(root, "刷新");
        waitForText(root, "未登录");
        UserSession.getInstance().save("u1", "t1", "Ann");
        click(root, "重试");
        waitForText(root, "共 2 位下级 · 第 1 页");
    }

    private Button requestFriend(View root) throws InterruptedException {
        waitForText(root, "Bob");
        // Matched exactly so that a view whose text merely contains the label is not picked; the
        // button is returned so callers can read its state afterwards.
        Button add = (Button) find(root, "加为好友", true);
        add.performClick();
        View form = dialog("申请添加好友");
        Screens.type(form, 0, "读书会认识的");
        click(form, "OK");
        return add;
    }

    @Test
    public void friendRequestIsSentOnceAndARefusalRestoresTheButton() throws Exception {
        View root = open("u1", "t1", "Ann", false);
        Button add = requestFriend(root);
        // After a successful request the button shows the applied label and stays disabled.
        waitFor(() -> "已申请".contentEquals(add.getText()));
        assertEquals("好友申请已发送，等待对方确认", ShadowToast.getTextOfLatestToast());
        assertEquals(false, add.isEnabled());
        assertEquals("读书会认识的", server.state.getJSONArray("friend_applies").getJSONObject(0).getString("remark"));

        Button again = requestFriend(open("u1", "t1", "Ann", false));
        waitFor(() -> "已发送过申请，请等待对方确认".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("加为好友", again.getText().toString());
        assertTrue(again.isEnabled());
    }

    @Test
    public void inviteModeEnablesThenShowsARealQrCodeToCopyAndShare() throws Exception {
        View root = open("u2", "t2", "Bob", true);
        // u2's invite starts disabled; enabling it makes the page show the QR code and the invite
        // code.
        waitForText(root, "邀请已停用，启用后显示邀请二维码。");
        click(root, "启用邀请码");
        waitForText(root, "扫一扫，打开邀请注册链接");
        JSONObject invite = server.state.getJSONObject("invites").getJSONObject("u2");
        // The QR view is found by its content description, and its bitmap is read back as pixels.
        Bitmap qr = ((BitmapDrawable) ((ImageView) find(root, "邀请二维码")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(invite.getString("url"), decoded);
        assertTrue(find(root, "邀请码：" + invite.getString("invite_code")) != null);

        click(root, "复制邀请码");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(invite.getString("invite_code"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(root, "分享邀请链接");
        // Sharing starts a chooser; the share intent sits inside it as EXTRA_INTENT, and its text
        // must contain the invite url.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(invite.getString("url")));
    }
}
