package com.selsavan.point.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.provider.Settings;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonkey;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Back and recent apps go through the app's accessibility service; while it is off they prompt
 * for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ShortcutsGlobalActionTest {

    @Test
    public void backAndRecentsPromptForAccessibilityThenPerformTheGlobalActions() {
        QuickUser.start();

        String prompt = "This needs the accessibility permission. Turn it on in the next screen.";
        QuickUser.runFunction("Back");
        assertTrue(QuickUser.onScreen(prompt));
        QuickUser.tap(QuickUser.shown("Cancel"));
        assertFalse(QuickUser.onScreen(prompt));
        QuickUser.runFunction("Recent apps");
        assertTrue(QuickUser.onScreen(prompt));
        QuickUser.tap(QuickUser.shown("Grant"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());

        // The user turns the service on in Settings; the system binds it.
        String monkey = new ComponentName(AppLauncher.app(), NotificationMonkey.class).flattenToString();
        Settings.Secure.putInt(AppLauncher.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(AppLauncher.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, monkey);
        NotificationMonkey service = Robolectric.buildService(NotificationMonkey.class).create().get();

        QuickUser.runFunction("Back");
        QuickUser.runFunction("Recent apps");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
    }
}
