package com.selsavan.point.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Stop service" asks the system to stop the overlay service; once it is destroyed the layers
 * find no service. (The host creates a second service object for the app's second start request,
 * which Android would not, and the dot belongs to the first, so its window is not checked here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PointServiceTest {

    @Test
    public void stopServiceEndsTheOverlays() {
        QuickUser.start();

        QuickUser.runFunction("Stop service");
        assertEquals(TopLayerService.class.getName(),
                shadowOf(AppLauncher.app()).getNextStoppedService().getComponent().getClassName());
        // The system destroys the stopped service.
        TopLayerService.getInstance().onDestroy();

        // The layers find no service to add their windows to.
        assertNull(TopLayerService.getInstance());
    }
}
