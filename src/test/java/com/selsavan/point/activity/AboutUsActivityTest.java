/*
 * Opens About us from the main screen's menu and checks the intent each link or icon starts,
 * written as "action data". It also checks that the back arrow finishes the activity.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * Clicks the view, lets the app run for a second and reads the next activity started from the
     * application. It throws a NullPointerException if the click started nothing.
     */
    private static String link(AboutUsActivity about, int id) {
        about.findViewById(id).performClick();
        AppLauncher.idle(1000);
        Intent intent = shadowOf(AppLauncher.app()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    /** About us, opened from the main screen's menu: each link opens its page or the mail app; the arrow goes back. */
    @Test
    public void links() {
        FirstRun.menu(FirstRun.start()).performIdentifierAction(R.id.action_about_us, 0);
        AppLauncher.idle(1000);
        AboutUsActivity about = AppLauncher.launchStarted();
        // Clears the starts made on the way here, so link reads only the intent of each click.
        shadowOf(AppLauncher.app()).clearNextStartedActivities();
        assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example", link(about, R.id.tv_domo_web_url));
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@vendor.example", link(about, R.id.tv_domo_email));
        assertEquals(Intent.ACTION_VIEW + " https://social.example/app-page/", link(about, R.id.iv_support_faceboock));
        assertEquals(Intent.ACTION_VIEW + " https://community.example/app-group", link(about, R.id.iv_support_google));
        assertEquals(Intent.ACTION_VIEW + " https://microblog.example/app-page", link(about, R.id.iv_support_twitter));
        // No idle is needed: the assert holds right after the click.
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }
}
