/*
 * Checks that WorkplaceWebActivity loads only complete HTTPS addresses from its "url" extra,
 * trimming surrounding spaces. For any other address, or a missing one, it shows a toast and
 * finishes.
 */
package com.mangomsg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.chat.uikit.workplace.WorkplaceWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkplaceWebTest {
    private WorkplaceWebActivity open(String url) {
        return Robolectric.buildActivity(WorkplaceWebActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void showsHttpsPagesAndRefusesOthers() {
        // The spaces around the address are trimmed, as the loaded URL shows.
        WorkplaceWebActivity page = open(" https://web.chatapp.example/calendar ");
        assertFalse(page.isFinishing());
        assertEquals("https://web.chatapp.example/calendar", shadowOf(Screens.first(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // Covers plain http, https with no host, a javascript address, and a missing extra.
        for (String bad : new String[]{"http://web.chatapp.example/", "https://", "javascript:alert(1)", null}) {
            assertFalse(WorkplaceWebActivity.isValidUrl(bad));
            // The activity finishes itself as soon as it is set up.
            assertTrue(open(bad).isFinishing());
            assertEquals("网页地址无效", ShadowToast.getTextOfLatestToast());
        }
    }
}
