/*
 * Plays a first run through FloatGuideActivity, whose demo drives the dot, panel and ring
 * overlays, and samples those overlays while the demo runs. Instrumentation lifecycle calls then
 * check that the dot follows the guide's visibility. Once "go main" stores that the guide is done
 * and starts MainActivity, the dot stays. takeDown is public so other tests can reuse the same
 * teardown.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.selsavan.point.MainActivity;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatGuideActivityTest {

    /** Android takes a finished activity down. */
    public static void takeDown(Activity activity) {
        // A fresh Instrumentation is enough here, since only its callActivityOn methods are used,
        // each on the given activity.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnDestroy(activity);
        // Lets what the teardown posted run.
        AppLauncher.idle(1000);
    }

    /**
     * A first run: the guide plays the tap and the slide on the dot, leaving it unfinished hides
     * the dot again, and "go main" ends it for good.
     */
    @Test
    public void firstRunPlaysTheGuideOnTheDotAndEndsIt() {
        List<Activity> created = FirstRun.recordCreated();
        AppLauncher.start();
        // The second activity created during the start is taken as the guide; the cast fails if an
        // activity of another class comes there.
        FloatGuideActivity guide = (FloatGuideActivity) created.get(1);
        SmallDotLayer dot = SmallDotLayer.getInstance();
        assertTrue("the dot shows while the guide is on screen", dot.isVisible());

        // The tap demo opens the panel and ends with end_click_anim, which starts the slide demo;
        // its end_slide_anim brings the finished screen with "go main".
        int x = dot.getLayoutParams().x, y = dot.getLayoutParams().y;
        View goMain = guide.findViewById(R.id.btn_go_main);
        boolean sawPanel = false, sawRing = false;
        // Samples every 250 ms for at most 80 rounds, which is 20 s of app time, until the
        // finished screen shows.
        for (int i = 0; i < 80 && !goMain.isShown(); i++) {
            AppLauncher.idle(250);
            sawPanel |= MainDialogLayer.getInstance().isShowing();
            // The ring counts only once the panel has been seen, so the check also holds the
            // order: the tap demo first, the slide demo after.
            sawRing |= ExpandMenuLayer.getInstance().isShowing() && sawPanel;
        }
        assertTrue("the tap demo opened the panel", sawPanel);
        assertTrue("the slide demo opened the ring", sawRing);
        // Both the panel and the ring are closed again at the end of the demo.
        assertFalse(MainDialogLayer.getInstance().isShowing() || ExpandMenuLayer.getInstance().isShowing());
        assertEquals(x, dot.getLayoutParams().x);
        assertEquals(y, dot.getLayoutParams().y);
        assertTrue(goMain.isShown());

        // The user leaves the unfinished guide with Home, and comes back.
        Instrumentation host = new Instrumentation();
        // Pause and stop without destroy is what Home does to an activity.
        host.callActivityOnPause(guide);
        host.callActivityOnStop(guide);
        AppLauncher.idle(1000);
        assertFalse("a guide left unfinished hides the dot", dot.isVisible());
        host.callActivityOnRestart(guide);
        host.callActivityOnStart(guide);
        host.callActivityOnResume(guide);
        // Back on screen, the dot shows again without any idle.
        assertTrue(dot.isVisible());

        goMain.performClick();
        AppLauncher.idle(1000);
        // The default is true, so only a stored false passes.
        assertFalse(DataSave.getDefault().getBoolean("should_show_float_guide", true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppLauncher.app()).getNextStartedActivity().getComponent().getClassName());
        // Destroyed only after the click, as Android does after a finish.
        takeDown(guide);
        assertTrue("the dot stays once the guide is done", dot.isVisible());
    }
}
