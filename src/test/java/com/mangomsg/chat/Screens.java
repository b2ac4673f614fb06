package com.mangomsg.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chat.base.config.UserSession;
import com.chat.base.config.WKSharedPreferencesUtil;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import settings.SettingsManager;
import standin.StandInServer;

/** What tests share: the server stand-in, a signed-in user, waiting, and reading a screen. */
final class Screens {
    static StandInServer signIn(String uid, String token, String name) throws Exception {
        StandInServer server = StandInServer.start();
        // Marks the agreement as accepted so a launched screen does not stop at the first-launch
        // dialog.
        WKSharedPreferencesUtil.getInstance().putBoolean("show_agreement_dialog", false);
        UserSession.getInstance().save(uid, token, name);
        // What the app does at a start after agreement.
        SettingsManager settings = SettingsManager.getInstance();
        settings.initialize(settings.getInitConfig(), settings.getInitOptions());
        return server;
    }

    /**
     * Like Runnable but allowed to throw, so test bodies with checked exceptions can be passed to
     * offline.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step while this JVM does not trust the server stand-in, as if the network failed. */
    static void offline(Step step) throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            step.run();
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten-second limit, and the looper is idled before each check
        // so posted results land first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Checks once more after the last sleep, so a condition met in the final 20 ms still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void waitForText(View root, String text) throws InterruptedException {
        try {
            waitFor(() -> find(root, text) != null);
        } catch (AssertionError e) {
            // Replaces the bare timeout with the screen's texts, so a failure shows what was on
            // screen.
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
    }

    /** Every shown text of the tree, in order, for checks and for printing a screen. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // A TextView with text is listed by its text; an empty TextView or any other view falls
        // back to its content description, wrapped in brackets to tell it from shown text.
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null) texts.add("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The first view whose text or description contains the given text. */
    static View find(View view, String text) {
        return find(view, text, false);
    }

    static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A TextView is matched only by its text, even when empty; other views are matched by
        // content description, without the brackets that texts adds.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // exact compares the whole string; otherwise a substring is enough, so a short label can
        // match a longer multi-line text.
        if (shown != null && (exact ? shown.toString().equals(text) : shown.toString().contains(text))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first with children in index order, so the first match in
                // layout order wins.
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The views of the given class, in order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view is checked before its children, keeping tree order for index-based callers such
        // as type.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static <T extends View> T first(View view, Class<T> type) {
        List<T> found = all(view, type);
        // Returns null rather than failing when no view of that class exists.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The root of the dialog shown last, once it shows the given text. */
    static View dialog(String text) throws InterruptedException {
        // Waits until the latest dialog exists, is showing and holds the text, so a dialog still
        // opening, or an older one, is not returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types into the n-th text field. */
    static void type(View root, int index, String text) {
        // The index counts EditTexts in tree order, hidden ones included, because all does not
        // skip invisible views; an index past the end throws.
        all(root, EditText.class).get(index).setText(text);
    }

    /** Clicks the view showing exactly the given text. */
    static void click(View root, String text) throws InterruptedException {
        // Waits for an exact match first so that the click does not race a screen that is still
        // loading.
        waitFor(() -> find(root, text, true) != null);
        find(root, text, true).performClick();
        // Idles once so the click's immediate effects run before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
