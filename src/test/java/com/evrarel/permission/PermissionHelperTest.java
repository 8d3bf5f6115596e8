/*
 * Checks the accessibility-permission flow that starts from the floating dot's menu, and the guide
 * service that flow launches. grant walks the shared path: it clicks Back in the menu, checks that
 * the prompt is a toast-type window and presses Grant. It then checks the settings intent and
 * hands the started services to their controllers so that the guide window appears. The tests
 * check when the guide leaves, by timeout, by tap and by Back, and that a second start of the
 * service keeps one window. Windows are found by their text, through a depth-first search of the
 * overlay views that AppLauncher lists.
 */
package com.evrarel.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrarel.lib_protect.LockSteps;
import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonkey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static View withText(View view, String text) {
        // The search is depth-first and pre-order: the first match in child order is returned, and
        // null if there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown overlay window holding a view with this text, and that view. */
    private static View[] window(String text) {
        for (View window : AppLauncher.windows()) {
            View view = withText(window, text);
            // A window counts only while it is visible, so a hidden guide is treated as gone.
            if (view != null && window.getVisibility() == View.VISIBLE) {
                return new View[]{window, view};
            }
        }
        return null;
    }

    private static final String GUIDE = "Find Touch Point in the list and turn it on.";

    /**
     * Accessibility is off and the user picks Back in the dot's menu: the prompt asks for the
     * permission; Grant opens the settings screen and the guide shows over it. Returns the guide.
     */
    private static View grant() {
        View item = window("Back")[1];
        // The text view may carry no listener of its own, so the loop climbs to the nearest
        // ancestor with one, where a tap would land.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppLauncher.idle(100);
        View[] prompt = window("This needs the accessibility permission. Turn it on in the next screen.");
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) prompt[0].getLayoutParams()).type);
        withText(prompt[0], "Grant").performClick();
        // The prompt window has to be gone as soon as Grant is pressed.
        assertNull(window("Grant"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());
        AppLauncher.idle(600);
        // Robolectric only records service starts, so this hands the guide service's start to its
        // controller.
        AppLauncher.createStartedServices();
        AppLauncher.idle(400);
        return window(GUIDE)[0];
    }

    @Test
    public void promptOpensSettingsAndTheGuideGoesByTimeTapAndBack() {
        LockSteps.start();
        View guide = grant();
        // Four seconds after grant returns, the same window is still shown; one second later it is
        // gone.
        AppLauncher.idle(4000);
        assertEquals(guide, window(GUIDE)[0]);
        AppLauncher.idle(1000);
        assertNull(window(GUIDE));

        // A tap on the guide closes it well before that timeout.
        grant().performClick();
        AppLauncher.idle(400);
        assertNull(window(GUIDE));

        guide = grant();
        // Back arrives as a down event followed by an up event, as a real key press does.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppLauncher.idle(400);
        assertNull(window(GUIDE));
    }

    /** The next start of the guide service the app asked for. */
    private static Intent guideStart() {
        Intent intent;
        do {
            // Drains the started-service queue until a guide start comes up, discarding the other
            // starts on the way.
            intent = shadowOf(AppLauncher.app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(PermissionGuideService.class.getName()));
        return intent;
    }

    /** Android hands a second start to the running service: one guide window, for 5 s more. */
    @Test
    public void secondStartWhileTheGuideShowsKeepsOneWindow() {
        Permission permission = new Permission(Permission.ACCESSIBILITY, new ComponentName(AppLauncher.app(), NotificationMonkey.class));
        // Two calls queue two starts. The first creates the service, and the second is delivered
        // to that same instance below, as Android delivers it.
        PermissionHelper.showGuideIfNeeded(AppLauncher.app(), permission);
        PermissionHelper.showGuideIfNeeded(AppLauncher.app(), permission);
        ServiceController<PermissionGuideService> service = Robolectric.buildService(PermissionGuideService.class, guideStart())
                .create().startCommand(0, 1);
        // The second start comes 3 s in. The window must still be there 4 s later, at 7 s, which
        // is past 5 s from the first start, and gone by 8.5 s, so the second start restarted its
        // time.
        AppLauncher.idle(3000);
        service.withIntent(guideStart()).startCommand(0, 2);
        AppLauncher.idle(4000);
        // Windows holding the guide text are counted whether visible or not, so a second hidden
        // guide window would also fail the test.
        int guides = 0;
        for (View window : AppLauncher.windows()) {
            guides += withText(window, GUIDE) != null ? 1 : 0;
        }
        assertEquals(1, guides);
        AppLauncher.idle(1500);
        assertNull(window(GUIDE));
    }
}
