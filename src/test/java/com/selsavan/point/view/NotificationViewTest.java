/*
 * Exercises the notification page with two fake apps, using row to scroll an expandable list to a
 * header or child and return its view. It checks grouping and ordering, the five-row limit and
 * load more, the encryption switch and its stored flag, read marking, reloads on
 * "update_all_notifications", the per-app reminder bell, opening and removing rows, clearing, and
 * ordering across a month. The RefusingPendingIntent shadow makes PendingIntent.getIntent always
 * throw, so rows must still open their app with it in place.
 */
package com.selsavan.point.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.OtherApps;
import com.selsavan.point.UserSteps;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.model.NewCountInfo;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationViewTest.RefusingPendingIntent.class)
public class NotificationViewTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    /**
     * Set in the test before row is first called; row reads it.
     */
    private ExpandableListView list;

    /** Android refuses PendingIntent.getIntent to an app without GET_INTENT_SENDER_INTENT. */
    @Implements(PendingIntent.class)
    public static class RefusingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected Intent getIntent() {
            // Every call to getIntent throws, so no code path can read a notification's target
            // this way during the test.
            throw new SecurityException("Permission Denial: getIntentForIntentSender()");
        }
    }

    /** The row on screen for a group's header (child -1) or one of its children. */
    private View row(int group, int child) {
        // Converts a (group, child) pair to its flat position, scrolls there, lets layout run, and
        // maps it to a child index. For example, if flat is 3 and position 2 ends up at the top,
        // the view returned is child 1. A child of a collapsed group has no flat position.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        int flat = list.getFlatListPosition(packed);
        list.setSelection(flat);
        UserSteps.idle(200);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static String filters() {
        // The stored list of filtered packages as one string, checked with contains.
        return DataSave.create(DataSave.save_type.save_to_app).getString("filter_packages_name");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationPage() throws Exception {
        AppLauncher.start();
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        UserSteps.finishGuide();
        OtherApps.install(CHAT, "Chat");
        OtherApps.install(MAIL, "Mail");
        long now = System.currentTimeMillis();
        // Chat posts are stamped from now − 9000 to now − 3000 ms, all older than the mail at now.
        // So Mail is group 0, Chat is group 1, and "Anna 7" is Chat's first row.
        for (int i = 1; i <= 7; i++) {
            OtherApps.post(monitor, CHAT, i, "Anna " + i, "Message " + i, now - 10000 + i * 1000);
        }
        StatusBarNotification mail = OtherApps.post(monitor, MAIL, 1, "Bob", "Invoice", now);
        UserSteps.idle(3000);

        View panel = UserSteps.openPanel();
        UserSteps.tap(panel.findViewById(R.id.tv_notification));
        list = panel.findViewById(R.id.lv_notification);
        assertTrue(list.isShown());

        // Grouped by app, the newest first: each header with the app's icon, name and count.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Mail", text(row(0, -1), R.id.tv_title_bar_not_title));
        assertEquals("1 notifications", text(row(0, -1), R.id.tv_title_bar_not_num));
        View chatHeader = row(1, -1);
        assertEquals("Chat", text(chatHeader, R.id.tv_title_bar_not_title));
        assertEquals("7 notifications", text(chatHeader, R.id.tv_title_bar_not_num));
        assertNotNull(((ImageView) chatHeader.findViewById(R.id.iv_title_bar_not_icon)).getDrawable());
        assertEquals("Anna 7", text(row(1, 0), R.id.tv_content_not_title));
        assertEquals("Message 7", text(row(1, 0), R.id.tv_content_not_text));

        // Five rows, then "load more", which shows them all.
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(1));
        assertTrue(row(1, 5).findViewById(R.id.tv_load_more).isShown());
        UserSteps.tap(row(1, 5));
        assertEquals(7, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Anna 1", text(row(1, 6), R.id.tv_content_not_title));

        // The encryption switch hides the texts, and is stored for the next start.
        UserSteps.tap(panel.findViewById(R.id.layout_msg_encrypt));
        assertFalse(text(row(1, 0), R.id.tv_content_not_title).startsWith("Anna"));
        assertFalse(row(1, 0).findViewById(R.id.tv_content_not_text).isShown());
        assertTrue(DataSave.create(DataSave.save_type.save_to_app).getBool("msg_encrypt"));
        UserSteps.tap(panel.findViewById(R.id.layout_msg_encrypt));
        assertEquals("Anna 7", text(row(1, 0), R.id.tv_content_not_title));
        assertFalse(DataSave.create(DataSave.save_type.save_to_app).getBool("msg_encrypt"));

        // A tap on a header folds it and marks its app read.
        UserSteps.tap(row(1, -1));
        assertFalse(list.isGroupExpanded(1));
        assertFalse(DataSave.getDefault().getString(NewCountInfo.class.getName()).contains(CHAT));
        UserSteps.tap(row(1, -1));
        assertTrue(list.isGroupExpanded(1));

        // The page reloads on "update_all_notifications": the mail the user swiped away in the
        // status bar leaves it.
        OtherApps.remove(monitor, mail);
        AppLauncher.app().sendBroadcast(new Intent("update_all_notifications"));
        UserSteps.idle(3000);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // A new mail makes Mail the newest app again, so Mail is back at group 0 and Chat at group
        // 1 for the steps below.
        OtherApps.post(monitor, MAIL, 2, "Bob", "Invoice", System.currentTimeMillis());
        UserSteps.idle(1000);

        // The bell turns the app's reminders off: its notifications leave the status bar but wait
        // here, and a tap opens their app from the stored copy once a resync has dropped the live
        // one. The bell turns them on again.
        UserSteps.tap(row(1, -1).findViewById(R.id.iv_remind));
        // With Chat's reminders off, only the mail is left in the status bar, and CHAT is added to
        // the filter list.
        assertEquals(1, monitor.getActiveNotifications().length);
        assertTrue(filters().contains(CHAT));
        AppLauncher.app().sendBroadcast(new Intent("update_all_notifications"));
        UserSteps.idle(3000);
        UserSteps.tap(row(1, 0));
        assertEquals(CHAT + ".Main", shadowOf(AppLauncher.app()).getNextStartedActivity().getComponent().getClassName());
        panel = UserSteps.openPanel();
        // Opening the row removed it, so Chat drops from 7 to 6.
        assertEquals("6 notifications", text(row(1, -1), R.id.tv_title_bar_not_num));
        UserSteps.tap(row(1, -1).findViewById(R.id.iv_remind));
        assertFalse(filters().contains(CHAT));

        // A tap on a row opens its target and removes it.
        UserSteps.tap(row(0, 0));
        Intent opened = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(MAIL + ".Main", opened.getComponent().getClassName());
        panel = UserSteps.openPanel();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Chat", text(row(0, -1), R.id.tv_title_bar_not_title));

        // The top bar's clean button clears all.
        UserSteps.tap(panel.findViewById(R.id.btn_msg_clean));
        UserSteps.idle(1000);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());

        // Notifications a month apart still come newest first, the apps and an app's rows.
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        OtherApps.post(monitor, MAIL, 3, "Bob", "Old invoice", monthAgo);
        OtherApps.post(monitor, CHAT, 8, "Anna", "Old", monthAgo);
        OtherApps.post(monitor, CHAT, 9, "Anna", "New", System.currentTimeMillis());
        UserSteps.idle(3000);
        // Chat comes first because its newest row is newer than Mail's only row; within Chat,
        // "New" comes before "Old".
        assertEquals("Chat", text(row(0, -1), R.id.tv_title_bar_not_title));
        assertEquals("New", text(row(0, 0), R.id.tv_content_not_text));
        assertEquals("Old", text(row(0, 1), R.id.tv_content_not_text));
    }
}


