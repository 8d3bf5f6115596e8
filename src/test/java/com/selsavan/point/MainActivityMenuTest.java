/*
 * Checks the main screen's rows and options-menu items by triggering each one and reading what was
 * started. opened idles, takes exactly one started intent and turns it into a comparable string;
 * pick goes through the menu and row through a click. install adds bare packages, so the menu's
 * choice between the two social-page items changes on the next opening. The last part sends the
 * "finish_self" broadcast first through another package's context and then from the app.
 */
package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.selsavan.point.activity.AboutUsActivity;
import com.selsavan.point.activity.NotificationSettingActivity;
import com.selsavan.point.activity.QRcodeTextActivity;
import com.selsavan.point.activity.ThemeListActivity;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    /** The one screen or page the app opened, as class name or "action data". */
    private static String opened() {
        // Idles first so intents posted on the looper reach the queue before it is read.
        AppLauncher.idle(1000);
        Intent intent = shadowOf(AppLauncher.app()).getNextStartedActivity();
        // A second queued intent would mean the action started more than one screen, so the queue
        // must be empty after one pop.
        assertNull(shadowOf(AppLauncher.app()).getNextStartedActivity());
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    private static String pick(Activity activity, int id) {
        FirstRun.menu(activity).performIdentifierAction(id, 0);
        return opened();
    }

    private static String row(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return opened();
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(AppLauncher.app().getPackageManager()).installPackage(info);
    }

    /**
     * Each row and each item of the options menu opens its target; the menu offers Google+ in place
     * of Facebook only when Google+ is there and Facebook is not; "finish_self" closes the screen.
     */
    @Test
    public void rowsAndMenu() throws Exception {
        MainActivity main = FirstRun.start();
        // Drops the intents queued during start, such as the guide's, so opened sees only each
        // row's target.
        shadowOf(AppLauncher.app()).clearNextStartedActivities();
        assertEquals(ThemeListActivity.class.getName(), row(main, R.id.layout_change_theme));
        assertEquals(NotificationSettingActivity.class.getName(), row(main, R.id.layout_filter_notification));
        assertEquals(QRcodeTextActivity.class.getName(), row(main, R.id.layout_qr_code));
        assertEquals(View.GONE, main.findViewById(R.id.layout_init_setting).getVisibility());

        // Five items while neither social package is installed, with the alternative social item
        // removed.
        assertEquals(5, FirstRun.menu(main).size());
        assertNull(FirstRun.menu(main).findItem(R.id.action_google_plus));
        FirstRun.menu(main).performIdentifierAction(R.id.action_share, 0);
        AppLauncher.idle(1000);
        // Share goes through a chooser, so the started intent wraps the real ACTION_SEND in
        // EXTRA_INTENT; opened cannot read it directly.
        Intent share = shadowOf(AppLauncher.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + main.getPackageName()));
        assertEquals("android.intent.action.VIEW market://details?id=" + main.getPackageName(), pick(main, R.id.action_like));
        assertEquals(AboutUsActivity.class.getName(), pick(main, R.id.action_about_us));
        assertEquals("android.intent.action.VIEW https://help.example/guide", pick(main, R.id.action_help));
        assertEquals("android.intent.action.VIEW https://social.example/app-page/", pick(main, R.id.action_facebook));

        install("com.google.android.apps.plus");
        // The menu is built when the screen is created, so a new opening is needed before the
        // installed package changes it.
        MainActivity again = FirstRun.openAgain();
        assertNull(FirstRun.menu(again).findItem(R.id.action_facebook));
        assertEquals("android.intent.action.VIEW https://community.example/app-group", pick(again, R.id.action_google_plus));
        install("com.facebook.katana");
        again = FirstRun.openAgain();
        assertNull(FirstRun.menu(again).findItem(R.id.action_google_plus));
        // With both packages installed, the first social item returns and its page opens through
        // that app's scheme.
        assertEquals("android.intent.action.VIEW fb://facewebmodal/f?href=https://social.example/app-page/",
                pick(again, R.id.action_facebook));

        // The same broadcast from another app is not taken.
        OtherApps.install("com.example.chat", "Chat");
        // The broadcast is sent through a context of another package, and the screen must stay
        // open after it.
        AppLauncher.app().createPackageContext("com.example.chat", 0).sendBroadcast(new Intent("finish_self"));
        AppLauncher.idle(100);
        assertFalse(again.isFinishing());
        again.sendBroadcast(new Intent("finish_self"));
        AppLauncher.idle(100);
        // Both the first main screen and the reopened one close on the app's own broadcast.
        assertTrue(again.isFinishing() && main.isFinishing());
    }
}
