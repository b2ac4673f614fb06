/*
 * Launches MainActivity under Robolectric and checks how it routes at start-up. On a first launch
 * it shows an agreement dialog with two linked pages. Agreeing stores the choice, registers
 * endpoints and forwards the launch's from extra to login, while refusing only finishes. Later
 * launches skip the dialog and pick the next screen from the saved session and the command
 * manager's RSA key, so each test writes these before launching.
 */
package com.mangomsg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.config.UserSession;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.ui.components.NormalClickableSpan;
import com.chat.login.ui.PerfectUserInfoActivity;
import com.chat.login.ui.WKLoginActivity;
import com.chat.uikit.TabActivity;
import com.chat.uikit.workplace.WorkplaceWebActivity;
import com.test.demo2.MainActivity;
import com.xinbida.wukongim.WKIM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import endpoint.EndpointManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup runs create, start and resume, so the dialog or the route is already decided when this
     * returns.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void firstLaunchShowsAgreementWithLinksAndAgreeingSetsUpAndRoutes() {
        WKIM.getInstance().getCmdManager().setRsaPublicKey("");
        MainActivity activity = launch(new Intent().putExtra("from", 3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned content = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        // Exactly two clickable spans are expected, in text order; the loop pairs each one with
        // its page file and its bracketed title.
        NormalClickableSpan[] spans = content.getSpans(0, content.length(), NormalClickableSpan.class);
        assertEquals(2, spans.length);
        String[] pages = {"user_agreement.html", "privacy_policy.html"};
        String[] titles = {"《用户协议》", "《隐私政策》"};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], content.subSequence(content.getSpanStart(spans[i]), content.getSpanEnd(spans[i])).toString());
            // Clicking a span starts WorkplaceWebActivity with a url extra that ends in that
            // page's file name.
            spans[i].onClick(dialog.findViewById(android.R.id.message));
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WorkplaceWebActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").endsWith(pages[i]));
        }
        // Before agreeing, an unknown endpoint name returns null; after agreeing, create_qrcode
        // answers, which shows that setup ran on the click.
        assertEquals(null, EndpointManager.getInstance().invoke("missing", null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before preferences and started
        // activities are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog"));
        assertNotNull(EndpointManager.getInstance().invoke("create_qrcode", "https://chatapp.example/i/1"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(WKLoginActivity.class.getName(), login.getComponent().getClassName());
        // The from value 3 given at launch reaches login unchanged; 0 is only the default for a
        // missing extra.
        assertEquals(3, login.getIntExtra("from", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeingClosesWithoutRouting() {
        MainActivity activity = launch(new Intent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Refusing starts nothing and leaves the agreement flag set.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog"));
    }

    private String routeOf(String token, String name, String rsaKey) {
        // Clears the agreement flag so that setup skips the dialog and routes at once.
        WKSharedPreferencesUtil.getInstance().putBoolean("show_agreement_dialog", false);
        UserSession.getInstance().save("u1", token, name);
        WKIM.getInstance().getCmdManager().setRsaPublicKey(rsaKey);
        MainActivity activity = launch(new Intent());
        assertTrue(activity.isFinishing());
        // Every route finishes MainActivity, so only the class of the started activity tells the
        // cases apart.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void laterLaunchesRouteBySession() {
        // The cases change one input at a time. No token goes to login, and a token without a name
        // goes to PerfectUserInfoActivity. A full session with the RSA key set to an empty string
        // goes to login, and a full session with a key goes to TabActivity.
        assertEquals(WKLoginActivity.class.getName(), routeOf("", "", "key"));
        assertEquals(PerfectUserInfoActivity.class.getName(), routeOf("t1", "", "key"));
        assertEquals(WKLoginActivity.class.getName(), routeOf("t1", "Ann", ""));
        assertEquals(TabActivity.class.getName(), routeOf("t1", "Ann", "key"));
    }
}
