/*
 * Fakes the status bar service and the app's accessibility service, and runs the system functions
 * through QuickUser. Back and recents first show an accessibility prompt and, once the service is
 * on and created, are sent as global actions. The status bar functions are recorded as method
 * names, and "Stop service" must stop TopLayerService and clear its instance.
 */
package com.selsavan.point.shortcut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.android.internal.statusbar.IStatusBarService;
import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonkey;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The functions that go through the system: back and recents by the app's accessibility service
 * (a prompt for it while it is off), the status bar, and stopping the overlay service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ShortcutsSystemTest {

    @Test
    public void backRecentsStatusBarAndStopService() {
        // Collects, in order, the names of the methods called on the fake status bar service.
        List<String> calls = new ArrayList<String>();
        ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService.class,
                QuickUser.device(IStatusBarService.class, calls, null));
        QuickUser.start();

        String prompt = "This needs the accessibility permission. Turn it on in the next screen.";
        QuickUser.runFunction("Back");
        // Cancel dismisses the prompt, so it is absent until "Recent apps" raises it again.
        QuickUser.tap(QuickUser.shown("Cancel"));
        assertNull(QuickUser.shown(prompt));
        QuickUser.runFunction("Recent apps");
        assertNotNull(QuickUser.shown(prompt));
        QuickUser.tap(QuickUser.shown("Grant"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());

        // The user turns the service on in Settings; the system binds it.
        Settings.Secure.putInt(AppLauncher.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Both settings plus a created service are needed before back and recents go through it;
        // the asserted list also fixes their order.
        Settings.Secure.putString(AppLauncher.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(AppLauncher.app(), NotificationMonkey.class).flattenToString());
        NotificationMonkey service = Robolectric.buildService(NotificationMonkey.class).create().get();
        QuickUser.runFunction("Back");
        QuickUser.runFunction("Recent apps");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());

        // Cleared so that only the two panel calls are compared.
        calls.clear();
        QuickUser.runFunction("Open notifications");
        QuickUser.runFunction("Close notifications");
        assertEquals(Arrays.asList("expandNotificationsPanel", "collapsePanels"), calls);

        QuickUser.runFunction("Stop service");
        assertEquals(TopLayerService.class.getName(),
                shadowOf(AppLauncher.app()).getNextStoppedService().getComponent().getClassName());
        // The system destroys it; the layers find no service then. (The host made a second service
        // object, which Android would not; the dot is the first's, so windows are not checked.)
        TopLayerService.getInstance().onDestroy();
        assertNull(TopLayerService.getInstance());
    }
}
