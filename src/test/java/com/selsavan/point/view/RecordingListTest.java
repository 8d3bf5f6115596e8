/*
 * Covers how the recorder opens. The first toggle goes through the permission screen. Once both
 * permissions are granted, it shows the panel with a spinner that gives way to the empty tip.
 * After closing, three recordings and a stray text file are made. The panel then reopens with no
 * permission step on three rows, newest first, with names and lengths formatted.
 */
package com.selsavan.point.view;

import static com.selsavan.point.view.RecorderUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.activity.PermissionActivity;
import com.selsavan.point.manager.QuickFuncManager;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Job 1: the recorder opens on its list of recordings, or on the empty tip, with a spinner while it loads. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {

    @Test
    public void opensOnTheRecordingsNewestFirstOrTheEmptyTip() throws Exception {
        mountStorage(100);
        AppLauncher.start();

        // First use: the recorder asks for the microphone and storage, the user allows both.
        QuickFuncManager.getInstance().toggleFunc(QuickFuncManager.FUNC_RECORDER);
        // The first toggle starts PermissionActivity rather than the panel.
        Activity activity = AppLauncher.launchStarted();
        assertTrue(activity instanceof PermissionActivity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // That activity in turn starts the system permission request, which this call also takes
        // off the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());
        grantAudioAndStorage();
        // The system's answer to the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        View panel = window(R.id.rv_record_list);
        // Right after the grant the list is still loading.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.iv_loading).getVisibility());
        AppLauncher.idle(500);
        assertEquals(View.GONE, panel.findViewById(R.id.iv_loading).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tv_tip_no_record_file).getVisibility());
        assertEquals(0, ((RecyclerView) panel.findViewById(R.id.rv_record_list)).getChildCount());

        tap(panel.findViewById(R.id.btn_close));
        AppLauncher.idle(600);
        assertNull(window(R.id.rv_record_list));

        makeRecording("20240101120000", 1000000000000L, 65000);
        makeRecording("20240102093000", 1100000000000L, 59600);
        makeRecording("20231231235900", 900000000000L, 3000);
        // Not a recording, so it gets no row.
        new File(audioDir(), "notes.txt").createNewFile();
        panel = openPanel();
        assertNull(shadowOf(AppLauncher.app()).getNextStartedActivity());
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.rv_record_list);
        assertEquals(3, list.getChildCount());
        // Newest first, but the stamps and the modification times rank the files alike, so this
        // does not tell which of them sets the order. The name keeps the stamp's first eight
        // digits, then hours and minutes joined by a colon, and drops the seconds.
        assertEquals("Recording_20240102_09:30", text(list.getChildAt(0), R.id.tv_record_name));
        // 59600 ms shows as 01:00, so the length is rounded up here rather than cut down to 00:59.
        assertEquals("01:00", text(list.getChildAt(0), R.id.tv_record_play_time));
        assertEquals("Recording_20240101_12:00", text(list.getChildAt(1), R.id.tv_record_name));
        assertEquals("01:05", text(list.getChildAt(1), R.id.tv_record_play_time));
        assertEquals("Recording_20231231_23:59", text(list.getChildAt(2), R.id.tv_record_name));
        assertEquals(View.GONE, panel.findViewById(R.id.tv_tip_no_record_file).getVisibility());
    }
}
