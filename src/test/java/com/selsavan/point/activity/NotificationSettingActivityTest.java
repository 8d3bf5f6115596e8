/*
 * Walks the notification settings screen opened from the main screen: its filter row, the lock
 * switch stored as should_lock_notification, and the lock-method list. It then opens the panel's
 * notification page, which LockActivity guards by asking the companion lock app for the password.
 * icon reads a switch's state from the drawable resource the image was made from.
 * openNotifications goes through UserSteps, so each step has idled before the asserts.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.evrarel.helper.AppLockHelper;
import com.evrarel.lib_protect.LockSteps;
import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.OtherApps;
import com.selsavan.point.UserSteps;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.MainDialogLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {

    /**
     * The resource id the ImageView's drawable was created from, as recorded by Robolectric's
     * drawable shadow.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Opens the panel's notification page; with the lock on, LockActivity starts instead. */
    private static View openNotifications() {
        // Returns the panel's window so later checks can look inside it; the same window is used
        // again after the panel is hidden.
        View panel = UserSteps.openPanel();
        UserSteps.tap(panel.findViewById(R.id.tv_notification));
        return panel;
    }

    @Test
    public void settingsScreenAndTheLockOfTheNotificationPage() {
        Activity main = AppLauncher.start();
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        // Ends the float guide if the start showed one, so it is out of the way of the steps that
        // follow.
        UserSteps.finishGuide();
        OtherApps.install("com.example.chat", "Chat");
        // Posts a notification, so the notification page has content.
        OtherApps.post(monitor, "com.example.chat", 1, "Anna", "See you at 8", System.currentTimeMillis());
        // The companion lock app is installed and has its password set.
        LockSteps.installCompanion(true);

        // From the main screen's "Notifications" row.
        UserSteps.tap(main.findViewById(R.id.layout_filter_notification));
        Activity settings = AppLauncher.launchStarted();
        assertTrue(settings instanceof NotificationSettingActivity);

        // Its filter row opens the filter screen.
        UserSteps.tap(settings.findViewById(R.id.layout_filter));
        assertTrue(AppLauncher.launchStarted() instanceof NotificationFilterActivity);

        // The lock switch, on at first, is stored; while it is off the lock-method row is off too.
        ImageView lockSwitch = settings.findViewById(R.id.iv_toogle_lock);
        // The switch starts on, and each tap flips both its icon and the stored flag.
        assertEquals(R.drawable.ic_main_open, icon(lockSwitch));
        UserSteps.tap(settings.findViewById(R.id.layout_should_lock));
        assertEquals(R.drawable.ic_main_close, icon(lockSwitch));
        // The default is the opposite of the expected value, so only a stored value passes.
        assertFalse(DataSave.getDefault().getBoolean("should_lock_notification", true));
        // While the switch is off, the row is disabled rather than hidden.
        assertFalse(settings.findViewById(R.id.layout_lock_method).isEnabled());
        UserSteps.tap(settings.findViewById(R.id.layout_should_lock));
        assertTrue(DataSave.getDefault().getBoolean("should_lock_notification", false));

        // The lock-method row: the user picks the companion app's password.
        UserSteps.tap(settings.findViewById(R.id.layout_lock_method));
        Activity methods = AppLauncher.launchStarted();
        RecyclerView types = methods.findViewById(android.R.id.list);
        // The last row of the list is taken as the companion app's password.
        UserSteps.tap(types.getChildAt(types.getChildCount() - 1));

        // Now the notification page asks for the password first, and shows once it is given.
        View panel = openNotifications();
        // The panel is hidden while the lock is in front.
        assertFalse(MainDialogLayer.getInstance().isShowing());
        Activity lock = AppLauncher.launchStarted();
        // key_type 2 goes with the companion app's password, as in the lock test.
        assertEquals(2, lock.getIntent().getIntExtra("key_type", 0));
        // The lock starts the companion app's check for a result, and feeding RESULT_OK back
        // passes the check.
        Intent check = shadowOf(lock).getNextStartedActivityForResult().intent;
        assertEquals(AppLockHelper.ACTION_VERIFY_PASSWORD, check.getAction());
        shadowOf(lock).receiveResult(check, Activity.RESULT_OK, null);
        UserSteps.idle(1000);
        assertTrue(MainDialogLayer.getInstance().isShowing());
        // The notification list is on screen, so the panel moved to the notification page.
        assertTrue(panel.findViewById(R.id.lv_notification).isShown());

        // The next time, a wrong password leaves the panel on the page before.
        MainDialogLayer.getInstance().hide();
        UserSteps.idle(1000);
        openNotifications();
        lock = AppLauncher.launchStarted();
        check = shadowOf(lock).getNextStartedActivityForResult().intent;
        // A cancel stands for a wrong or withheld password.
        shadowOf(lock).receiveResult(check, Activity.RESULT_CANCELED, null);
        UserSteps.idle(1000);
        assertTrue(MainDialogLayer.getInstance().isShowing());
        // The panel is back, but its notification list is not shown, while line_3 is visible.
        assertFalse(panel.findViewById(R.id.lv_notification).isShown());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.line_3).getVisibility());
    }
}
