/*
 * Builds MainActivity under Robolectric, reads the agreement dialog through ShadowDialog and
 * prints its title, message and both button labels, then agrees and follows the activity the main
 * screen starts. show rebuilds that routed activity from its intent, waits for loading to end and
 * prints every text in its view tree. The second launch comes after Screens.signIn has stored a
 * session, so routing takes the signed-in path.
 */
package com.mangomsg.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.test.demo2.MainActivity;
import com.xinbida.wukongim.WKIM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher would and prints what each screen shows: the agreement dialog of
 * a first launch, then, with a session stored as a login would, the routed main screen with the
 * workplace from the server stand-in. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== MainActivity, first launch: dialog \"" + RuntimeEnvironment.getApplication().getString(R.string.dialog_title) + "\"");
        System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        show("after agreeing, without a session", shadowOf(main).getNextStartedActivity());

        Screens.signIn("u1", "t1", "Ann");
        WKIM.getInstance().getCmdManager().setRsaPublicKey("stand-in-key");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("signed in as Ann", shadowOf(main).getNextStartedActivity());
    }

    private static void show(String when, Intent routed) throws Exception {
        // The routed class is loaded by name and must be an Activity; the intent is passed on so
        // its extras reach the screen.
        Activity screen = Robolectric.buildActivity(Class.forName(routed.getComponent().getClassName()).asSubclass(Activity.class), routed).setup().get();
        Thread.sleep(1500);
        // Loading ends when no view shows the loading text.
        Screens.waitFor(() -> Screens.find(screen.getWindow().getDecorView(), "正在加载") == null);
        System.out.println("== " + when + ": " + screen.getClass().getSimpleName());
        for (String text : Screens.texts(screen.getWindow().getDecorView())) System.out.println(text);
    }
}
