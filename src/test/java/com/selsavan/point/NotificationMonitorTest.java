/*
 * Follows notifications from other apps through NotificationMonitor. OtherApps.post lists each
 * notification as active on the monitor's shadow and then calls onNotificationPosted. The test
 * reads NotificationHelper's list, NotificationDao's rows, the new counts that DataSave keeps as
 * JSON under NewCountInfo's class name, and the dot window. Nothing is reset between steps, so
 * each assert also reflects the posts made before it.
 */
package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.db.cache.NotificationDao;
import com.selsavan.point.manager.filter.FilterManager;
import com.selsavan.point.manager.filter.IFilter;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.model.NewCountInfo;
import com.selsavan.point.model.NotificationStoreInfo;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorTest {
    private static final String CHAT = "com.example.chat";
    private static final String MUSIC = "com.example.music";

    private static List<NotificationStoreInfo> stored() {
        // Reads every row from the store on each call, so each assert sees the state after the
        // last idle.
        return NotificationDao.getInstance().queryAll();
    }

    @Test
    public void postedNotificationsAreCollected() throws Exception {
        AppLauncher.start();
        // Starting the app and granting access gives a bound monitor; the 3 s idle lets its
        // startup work finish before any posts arrive.
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        UserSteps.idle(3000);
        OtherApps.install(CHAT, "Chat");
        OtherApps.install(MUSIC, "Music");

        // Kept, stored, counted as new, and the dot pops with the app's icon.
        long posted = System.currentTimeMillis();
        StatusBarNotification anna = OtherApps.post(monitor, CHAT, 7, "Anna", "See you at 8", posted);
        UserSteps.idle(500);
        assertEquals(CHAT, NotificationHelper.getInstance().getNotifications().get(0).getPackageName());
        assertEquals(1, stored().size());
        assertEquals("See you at 8", stored().get(0).getText());
        // The counts are stored as a JSON map from package to count, e.g. {"com.example.chat":1}
        // after the first post.
        assertEquals("{\"" + CHAT + "\":1}", DataSave.getDefault().getString(NewCountInfo.class.getName()));
        View dot = UserSteps.window(R.id.iv_app_icon);
        ImageView appIcon = dot.findViewById(R.id.iv_app_icon);
        // assertSame checks that the dot shows the very drawable the package manager returns for
        // the package, the one OtherApps.install set.
        assertSame(AppLauncher.app().getPackageManager().getApplicationIcon(CHAT), appIcon.getDrawable());

        // The same notification updated a second later keeps one row, with the new text, and counts again.
        UserSteps.idle(1000);
        // The same package and id give the same key, so the active entry is replaced, the store
        // keeps one row with the new text, and the count rises to 2.
        anna = OtherApps.post(monitor, CHAT, 7, "Anna", "Make it 9", posted + 1000);
        UserSteps.idle(500);
        assertEquals(1, stored().size());
        assertEquals("Make it 9", stored().get(0).getText());
        assertEquals("{\"" + CHAT + "\":2}", DataSave.getDefault().getString(NewCountInfo.class.getName()));

        // A player's ongoing notification that cannot be cleared is not collected.
        OtherApps.post(monitor, MUSIC, 1, "Song", "Artist", System.currentTimeMillis(), true);
        UserSteps.idle(500);
        assertEquals(1, stored().size());

        // Removed from the status bar: it leaves the list and the store.
        OtherApps.remove(monitor, anna);
        UserSteps.idle(500);
        assertTrue(NotificationHelper.getInstance().getNotifications().isEmpty());
        assertTrue(stored().isEmpty());
        // The small dot in the dot window is hidden once no notification is left.
        assertFalse(dot.findViewById(R.id.icon_small_dot).isShown());

        // Reposts within 500 ms wait 2 s, and then only the last one is handled.
        long now = System.currentTimeMillis();
        OtherApps.post(monitor, CHAT, 9, "Carl", "Hi", now);
        OtherApps.post(monitor, CHAT, 9, "Carl", "Hi, are", now + 200);
        StatusBarNotification carl = OtherApps.post(monitor, CHAT, 9, "Carl", "Hi, are you there?", now + 400);
        // The three posts are 200 ms apart, inside the 500 ms window, so the 2 s idle lets the
        // delayed handling run once with the last text.
        UserSteps.idle(2000);
        assertEquals("Hi, are you there?", stored().get(0).getText());
        assertEquals("{\"" + CHAT + "\":4}", DataSave.getDefault().getString(NewCountInfo.class.getName()));
        OtherApps.remove(monitor, carl);
        UserSteps.idle(500);

        // An app whose reminders are off (the filter screen and the bell store this): its
        // notifications leave the status bar but are kept, and stay when the system drops them.
        FilterManager.getInstance().setFilterType(CHAT, IFilter.FilterType.filter);
        StatusBarNotification bob = OtherApps.post(monitor, CHAT, 8, "Bob", "Lunch?", System.currentTimeMillis());
        UserSteps.idle(500);
        // Zero active notifications under the key shows that the monitor cancelled the filtered
        // app's post from the status bar.
        assertEquals(0, monitor.getActiveNotifications(new String[]{bob.getKey()}).length);
        // The system's removal callback that follows the cancel must not drop the stored row.
        monitor.onNotificationRemoved(bob);
        UserSteps.idle(500);
        assertEquals("Lunch?", stored().get(0).getText());
    }
}



