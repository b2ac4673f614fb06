/*
 * Robolectric tests of the workplace tab inside TabActivity, checking what it lists, what tapping
 * entries does, and how it copes with failed loads and session changes. Each test signs in through
 * Screens.signIn, builds a fresh TabActivity and reads or taps views through the Screens helpers,
 * matching them by their text. AppConfig.apiBaseUrl is static state shared by every test in the
 * run, so it is restored after each one.
 */
package com.mangomsg.chat;

import static com.mangomsg.chat.Screens.click;
import static com.mangomsg.chat.Screens.find;
import static com.mangomsg.chat.Screens.texts;
import static com.mangomsg.chat.Screens.waitFor;
import static com.mangomsg.chat.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.chat.base.config.AppConfig;
import com.chat.base.config.UserSession;
import com.chat.uikit.TabActivity;
import com.chat.uikit.workplace.WorkplaceWebActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WorkplaceTest {
    /**
     * Read once when the class loads, before any test changes the address, so it holds the
     * configured value.
     */
    private static final String BASE = AppConfig.apiBaseUrl;

    /**
     * Runs even when an assertion fails, so a test that stops before resetting the address cannot
     * leave the unreachable one for later tests.
     */
    @After
    public void restoreBase() {
        AppConfig.apiBaseUrl = BASE;
    }

    private View open() throws Exception {
        // The session is saved before the activity is built, so the first workplace load runs as
        // u1.
        Screens.signIn("u1", "t1", "Ann");
        return Robolectric.buildActivity(TabActivity.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void loadsBannersCategoriesAndActiveAppsAndOpensWebApps() throws Exception {
        View root = open();
        // Waiting for an app entry means the first load has finished before anything is asserted.
        waitForText(root, "日程");
        // "1 / 2" is the banner counter on the first of two banners.
        assertTrue(texts(root).containsAll(java.util.List.of("1 / 2", "办公", "生活", "扫码签到", "原生应用暂不支持打开", "外卖")));
        assertNull(find(root, "旧版审批"));
        ImageView icon = Screens.first(find(root, "日程"), ImageView.class);
        // The icon counts as loaded only once its drawable is a bitmap.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        // Robolectric's main looper runs delayed tasks only when advanced, so moving it 5 seconds
        // lets the banner turn to the second page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(texts(root).contains("2 / 2"));

        click(root, "日程");
        // Holds the intent started by the tap on "日程".
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorkplaceWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://web.chatapp.example/calendar", page.getStringExtra("url"));
        // A native app entry shows a toast and starts no activity.
        click(root, "扫码签到");
        assertEquals("原生应用跳转暂未开放", ShadowToast.getTextOfLatestToast());
        // This entry's address fails the HTTPS check, so the list refuses it instead of opening
        // the web page.
        click(root, "外卖");
        assertEquals("网页地址无效，请管理员配置完整的 HTTPS 地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureKeepsDataAndRetryRefreshes() throws Exception {
        View root = open();
        waitForText(root, "日程");
        // Port 1 cannot be reached, so the next load fails.
        AppConfig.apiBaseUrl = "https://api.chatapp.example:1/v1/";
        // A pull to refresh fails and keeps what was shown.
        Screens.first(root, SmartRefreshLayout.class).autoRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForText(root, "工作台加载失败，请下拉重试");
        // The failed refresh keeps the entries that were already shown.
        assertTrue(texts(root).contains("日程"));
        // The working address is restored before the retry, so tapping the failure notice reloads
        // with it.
        AppConfig.apiBaseUrl = BASE;
        find(root, "工作台加载失败").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The notice goes away only after the retried load succeeds.
        waitFor(() -> find(root, "工作台加载失败") == null);
        assertTrue(texts(root).contains("日程"));
    }

    @Test
    public void sessionChangeMidLoadClearsAndEmptyCategoriesShowTheirText() throws Exception {
        // The server's state is changed below to shape what the next load returns.
        StandInServer server = StandInServer.start();
        View root = open();
        // Switching user while the first load runs makes the page drop that result and show the
        // notice.
        UserSession.getInstance().save("u2", "t2", "Bob");
        waitForText(root, "登录状态已变化，请重新进入工作台");
        assertNull(find(root, "日程"));

        // Kept so the finally block can put it back, because the server state outlives this test.
        JSONArray categories = server.state.getJSONObject("workplace").getJSONArray("categories");
        server.state.getJSONObject("workplace").put("categories", new JSONArray());
        try {
            // A new activity loads again, this time with no categories.
            View empty = open();
            waitForText(empty, "暂无应用分组");
            assertFalse(texts(empty).contains("办公"));
        } finally {
            server.state.getJSONObject("workplace").put("categories", categories);
        }
    }
}
