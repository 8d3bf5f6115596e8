/*
 * Without notification access, the panel's notification page shows a permission tip instead of the
 * list. Its button closes the panel and opens the notification listener settings, and once access
 * is granted the panel returns with the list, which fills with a posted notification.
 */
package com.selsavan.point.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.OtherApps;
import com.selsavan.point.UserSteps;
import com.selsavan.point.layer.MainDialogLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTipTest {

    @Test
    public void withoutAccessThePageShowsTheTipWhoseButtonLeadsToAccess() {
        AppLauncher.start();
        UserSteps.finishGuide();
        View panel = UserSteps.openPanel();
        UserSteps.tap(panel.findViewById(R.id.tv_notification));
        // The tip is shown and the list is hidden.
        assertTrue(panel.findViewById(R.id.ll_tip_open_permission).isShown());
        assertFalse(panel.findViewById(R.id.lv_notification).isShown());
        assertEquals(AppLauncher.app().getString(R.string.grant_permission, AppLauncher.app().getString(R.string.permission_notification)),
                ((TextView) panel.findViewById(R.id.tv_tip_open_permission)).getText().toString());

        // The button closes the panel and opens the notification access settings.
        UserSteps.tap(panel.findViewById(R.id.btn_confirm));
        assertFalse(MainDialogLayer.getInstance().isShowing());
        boolean settingsOpened = false;
        Intent intent;
        // Empties the whole started-activity queue, since the button may start more than one
        // activity; one with the listener settings action is enough.
        while ((intent = shadowOf(AppLauncher.app()).getNextStartedActivity()) != null) {
            settingsOpened |= Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(intent.getAction());
        }
        assertTrue(settingsOpened);

        // There the user gives access: the panel comes back with the list, which then fills.
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        // Three seconds of idle time let the panel come back after access is granted.
        UserSteps.idle(3000);
        assertTrue(MainDialogLayer.getInstance().isShowing());
        assertTrue(panel.findViewById(R.id.lv_notification).isShown());
        assertFalse(panel.findViewById(R.id.ll_tip_open_permission).isShown());
        OtherApps.install("com.example.chat", "Chat");
        OtherApps.post(monitor, "com.example.chat", 1, "Anna", "See you at 8", System.currentTimeMillis());
        UserSteps.idle(1000);
        // Child 1 is the second row on screen; the first is the Chat header.
        View row = ((ExpandableListView) panel.findViewById(R.id.lv_notification)).getChildAt(1);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.tv_content_not_title)).getText().toString());
    }
}
