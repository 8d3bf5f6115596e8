/*
 * Launches GuideActivity with a new-task intent once the app has started. It checks the texts and
 * icon the activity shows in the platform's title, message, icon and checkbox views, and checks
 * that a click on its content view finishes it.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /** Started as PermissionGuideLayer starts it once the permission is there; a tap closes it. */
    @Test
    public void showsTheAppAndGoesOnTap() {
        AppLauncher.start();
        Intent intent = new Intent(AppLauncher.app(), GuideActivity.class);
        // The intent is built on the application context, not an activity, which is why it needs a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity guide = AppLauncher.launch(intent);
        assertEquals("Touch Point", ((TextView) guide.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Find Touch Point in the list and turn it on.", ((TextView) guide.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, guide.findViewById(android.R.id.icon).getVisibility());
        assertEquals(View.GONE, guide.findViewById(android.R.id.checkbox).getVisibility());
        // android.R.id.content is the activity's content frame, so a click there stands for a tap
        // anywhere on it.
        guide.findViewById(android.R.id.content).performClick();
        assertTrue(guide.isFinishing());
    }
}
