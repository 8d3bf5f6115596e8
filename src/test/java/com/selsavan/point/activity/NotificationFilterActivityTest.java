/*
 * Drives NotificationFilterActivity, reached from the main screen through the notification
 * settings' filter row, with fake installed apps and NotificationMonitor granted access. Rows are
 * read by their visible names. A tap on a row switches that app's reminders off and stores its
 * package in DataSave, after which the app's posted notifications are gone from the monitor. The
 * search field filters by the start of a name, and a pull from the top rebuilds the list with the
 * switched-off apps first.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.OtherApps;
import com.selsavan.point.UserSteps;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationFilterActivityTest {
    /**
     * Used to install the app, to post its notification and to look for its package in the stored
     * filter.
     */
    private static final String MAIL = "com.example.mail";

    /**
     * Set once the filter screen is up; names, row and pull all read it.
     */
    private ListView list;

    /** The names on the list's rows, the tip row as "". */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row whose not_root part is hidden is the tip row, and it reads as "".
            names.add(row.findViewById(R.id.not_root).isShown() ? ((TextView) row.findViewById(R.id.app_name)).getText().toString() : "");
        }
        return names;
    }

    private View row(String name) {
        // indexOf gives -1 for a name not on screen, getChildAt(-1) then returns null, and a
        // missing name fails with a NullPointerException.
        return list.getChildAt(names().indexOf(name)).findViewById(R.id.not_root);
    }

    /** The user pulls the list down from its top. */
    private void pull() {
        // The touch is placed in window coordinates, at the list's horizontal centre.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = list.getRootView();
        // The drag starts 5 px below the list's top.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + 5, 0));
        // Twenty moves of 20 px each, 400 px over 400 ms, then the up at 405 px below the top.
        for (int dy = 20; dy <= 400; dy += 20) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, at[1] + 5 + dy, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, at[1] + 405, 0));
        // The spinner's view animation ends: the host runs the animation but leaves out the
        // view's onAnimationEnd, which the spinner turns into the refresh.
        ViewGroup layout = (ViewGroup) list.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
            }
        }
        // UserSteps.idle is used, so the refresh done on worker threads finishes and its posted
        // results run.
        UserSteps.idle(1000);
    }

    @Test
    public void appsAreSwitchedSearchedAndRefreshed() {
        Activity main = AppLauncher.start();
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        OtherApps.install("com.example.chat", "Chat");
        OtherApps.install(MAIL, "Mail");
        UserSteps.tap(main.findViewById(R.id.layout_filter_notification));
        UserSteps.tap(AppLauncher.launchStarted().findViewById(R.id.layout_filter));
        Activity filter = AppLauncher.launchStarted();
        UserSteps.idle(500);
        list = filter.findViewById(R.id.lv_filter_app);
        // The leading "" is the tip row; the apps follow it, and the app itself is among them.
        assertEquals("[, Chat, Mail, Touch Point]", names().toString());

        // A tap switches the app's reminders off: its notifications then leave the status bar.
        UserSteps.tap(row("Mail"));
        ImageView bell = row("Mail").findViewById(R.id.iv_remind);
        // The bell's drawable resource shows the row's state.
        assertEquals(R.drawable.ic_not_remind2, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // Stored as one string in the app-level store; contains only checks that the package
        // appears somewhere in it.
        assertTrue(DataSave.create(DataSave.save_type.save_to_app).getString("filter_packages_name").contains(MAIL));
        StatusBarNotification bill = OtherApps.post(monitor, MAIL, 1, "Bill", "Due today", System.currentTimeMillis());
        UserSteps.idle(500);
        // No active notification is left for the key: the bill left the status bar after it was
        // posted.
        assertEquals(0, monitor.getActiveNotifications(new String[]{bill.getKey()}).length);

        // Search by the start of a name; Back ends the search.
        UserSteps.tap(filter.findViewById(R.id.iv_notice_search));
        EditText search = filter.findViewById(R.id.search_view);
        assertTrue(search.isShown());
        search.setText("Ma");
        UserSteps.idle(500);
        // Only Mail starts with "Ma", and the tip row is gone while searching.
        assertEquals("[Mail]", names().toString());
        UserSteps.tap(filter.findViewById(R.id.iv_back));
        assertFalse(search.isShown());
        // Back restores the full list, tip row included.
        assertEquals("[, Chat, Mail, Touch Point]", names().toString());

        // A pull reads the apps again, those switched off first.
        OtherApps.install("com.example.notes", "Notes");
        pull();
        // Mail, switched off, moves ahead of Chat, and the new Notes joins the others.
        assertEquals("[, Mail, Chat, Notes, Touch Point]", names().toString());
    }
}
