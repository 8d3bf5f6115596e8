/*
 * Walks the expanded row of the older of two recordings through play, pause, seek, share and
 * delete. The row's play icon tells the state, while the played time and the seek bar show
 * progress. Sharing hands a chooser to the system and closes the panel. The delete icon scrolls
 * the row content to show a confirm strip, which deletes the file even during playback.
 */
package com.selsavan.point.view;

import static com.selsavan.point.view.RecorderUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.manager.VoiceManager;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 3: a recording's expanded row plays, pauses and seeks it, shares it; the swiped row deletes it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingPlayTest {

    /**
     * The resource id a row icon's drawable was created from.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsPausesSeeksSharesAndDeletes() throws Exception {
        mountStorage(100);
        File newer = makeRecording("20240102093000", 1100000000000L, 5000);
        // The newer recording is row 0, and the older 65 s one is row 1.
        File older = makeRecording("20240101120000", 1000000000000L, 65000);
        AppLauncher.start();
        grantAudioAndStorage();
        View panel = openPanel();
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.rv_record_list);

        // The row expands and the list scrolls it into view.
        tap(list.getChildAt(1).findViewById(R.id.record_item_main));
        AppLauncher.idle(500);
        View row = list.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.record_item_expand).getVisibility());
        // Only the tapped row is expanded.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.record_item_expand).getVisibility());

        tap(row.findViewById(R.id.iv_play_record));
        assertEquals(R.drawable.ic_stop_record, icon(row, R.id.iv_play_record));
        AppLauncher.idle(2000);
        String played = text(row, R.id.tv_time_played);
        assertNotEquals("00:00", played);
        // After 2 s the played time has moved and the remaining time is no longer the full length.
        assertNotEquals("01:05", text(row, R.id.tv_time_wait_play));

        tap(row.findViewById(R.id.iv_play_record));
        assertEquals(R.drawable.ic_recording_play, icon(row, R.id.iv_play_record));
        played = text(row, R.id.tv_time_played);
        AppLauncher.idle(2000);
        // Paused: two more seconds leave the played time unchanged.
        assertEquals(played, text(row, R.id.tv_time_played));

        // Dragging the bar to three quarters plays on from there, to the end of the 65 s recording.
        SeekBar bar = (SeekBar) row.findViewById(R.id.seekbar_play);
        // From the bar's centre, a quarter of its width more reaches the three-quarter point,
        // 48750 ms of 65000, and the drag starts play there. 1.5 s later progress is past 45000.
        drag(bar, bar.getWidth() * 0.25f, 0);
        assertEquals(R.drawable.ic_stop_record, icon(row, R.id.iv_play_record));
        AppLauncher.idle(1500);
        assertTrue(bar.getProgress() > 45000);
        AppLauncher.idle(20000);
        assertEquals(R.drawable.ic_recording_play, icon(row, R.id.iv_play_record));
        // The remaining 16 s end inside the 20 s wait, and the end resets the icon and the bar to
        // 0.
        assertEquals(0, bar.getProgress());

        tap(row.findViewById(R.id.iv_share_record));
        Intent chooser = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(older), share.getParcelableExtra(Intent.EXTRA_STREAM));
        AppLauncher.idle(600);
        // Sharing also closes the recorder window within 600 ms.
        assertNull(window(R.id.rv_record_list));

        // The delete icon swipes the row open: a tap beside the strip it shows closes it again,
        // a tap on the strip deletes the recording, even while it plays.
        openPanel();
        // The earlier list reference still reads the reopened window's rows.
        row = list.getChildAt(1);
        tap(row.findViewById(R.id.iv_delete_record));
        AppLauncher.idle(300);
        View strip = row.findViewById(R.id.layout_delete_record);
        // Opening the strip scrolls the row content by exactly the strip's width.
        assertEquals(strip.getWidth(), row.findViewById(R.id.record_item_content).getScrollX());
        assertEquals("Yes", text(strip, R.id.btn_yes));
        tap(row.findViewById(R.id.tv_record_name));
        AppLauncher.idle(300);
        // A tap elsewhere in the row scrolls it back and keeps both the file and the expansion.
        assertEquals(0, row.findViewById(R.id.record_item_content).getScrollX());
        assertTrue(older.exists());
        assertEquals(View.VISIBLE, row.findViewById(R.id.record_item_expand).getVisibility());

        tap(row.findViewById(R.id.iv_play_record));
        tap(row.findViewById(R.id.iv_delete_record));
        AppLauncher.idle(300);
        // Showing the strip does not stop playback.
        assertTrue(VoiceManager.getInstance().isPlaying());
        tap(strip);
        assertFalse(older.exists());
        // Deleting stops playback, removes the row from the adapter and leaves the other file
        // alone.
        assertFalse(VoiceManager.getInstance().isPlaying());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(newer.exists());

        // The list still answers taps.
        tap(list.getChildAt(0).findViewById(R.id.record_item_main));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.record_item_expand).getVisibility());
    }
}
