/*
 * Tests the panel's record button against VoiceManager. It covers the 20 MB free-space check, a
 * failed start, the running timer, dropping recordings under a second, the minute's free-space
 * check while recording, the 30-minute cap and the fallback to the cache folder when storage is
 * removed. A shadow MediaPlayer reports recordedLength as each new file's duration. Storage
 * figures come from RecorderUser's mountStorage and setFreeSpace, and results are checked as list
 * rows and .amr files in audioDir.
 */
package com.selsavan.point.manager;

import static com.selsavan.point.view.RecorderUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.widget.RippleBackground;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.time.Duration;

/** Job 2: the record button records, checks free space, stops at the time cap, keeps or drops the result. */
@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {
    /** How long the player reads the next recording the recorder leaves. */
    private static int recordedLength;

    /**
     * Set by the test after openPanel; the helpers below read it.
     */
    private View panel;

    private int amrCount() {
        // Counts only the .amr files in the audio folder, so the rows can be checked against what
        // is on disk.
        return audioDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".amr");
            }
        }).length;
    }

    private int rows() {
        // The number of rows in the record list's adapter.
        return ((RecyclerView) panel.findViewById(R.id.rv_record_list)).getAdapter().getItemCount();
    }

    private void tapRecord() {
        tap(panel.findViewById(R.id.btn_recording));
    }

    private boolean recordingShown() {
        return panel.findViewById(R.id.recording_view).getVisibility() == View.VISIBLE;
    }

    /**
     * Recordings are named by the wall clock's second, which runs at its own pace here: the user
     * waits a second before the next recording, else it would take the last one's name.
     */
    private void waitASecond() throws InterruptedException {
        // The sleep moves the real wall clock that names files; the idle moves Robolectric's
        // clock, which drives the app's timers.
        Thread.sleep(1000);
        AppLauncher.idle(1000);
    }

    @Test
    public void recordsWithinFreeSpaceAndTimeCapKeepingRecordingsOfASecondOrMore() throws Exception {
        mountStorage(10);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Read when the player opens a file, so setting recordedLength just before a stop
                // sets the length of the recording being saved.
                return new ShadowMediaPlayer.MediaInfo(recordedLength, 0);
            }
        });
        AppLauncher.start();
        grantAudioAndStorage();
        panel = openPanel();

        // 10 MB free: under the 20 MB a recording needs.
        tapRecord();
        assertEquals("Not enough free storage to record", ShadowToast.getTextOfLatestToast());
        assertFalse(recordingShown());
        assertEquals(0, amrCount());

        // A file where the audio folder goes: the recording has nowhere to go.
        setFreeSpace(100);
        // A plain file where the folder goes makes the recording fail: the failure toast shows, no
        // recording view appears and no row is added.
        audioDir().delete();
        audioDir().createNewFile();
        tapRecord();
        tapRecord();
        assertEquals(AppLauncher.app().getString(R.string.tip_record_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(recordingShown());
        assertEquals(0, rows());
        // Removing the file lets the next recording create the folder; the idle lets pending work
        // finish.
        audioDir().delete();
        AppLauncher.idle(1000);

        tapRecord();
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        assertTrue(recordingShown());
        assertTrue(((RippleBackground) panel.findViewById(R.id.ripple_background)).isRippling());
        // The timer text must change within 3 s.
        String started = text(panel, R.id.tv_record_time);
        AppLauncher.idle(3000);
        assertNotEquals(started, text(panel, R.id.tv_record_time));
        // Set before the stop: 4000 ms shows as 00:04.
        recordedLength = 4000;
        tapRecord();
        assertFalse(recordingShown());
        assertFalse(((RippleBackground) panel.findViewById(R.id.ripple_background)).isRippling());
        assertEquals(1, rows());
        assertEquals(1, amrCount());
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.rv_record_list);
        assertEquals("00:04", text(list.getChildAt(0), R.id.tv_record_play_time));
        assertTrue(text(list.getChildAt(0), R.id.tv_record_name).startsWith("Recording_"));

        // Under a second: dropped.
        waitASecond();
        tapRecord();
        // 600 ms is under a second, so neither a row nor a file is kept.
        recordedLength = 600;
        tapRecord();
        assertEquals(1, rows());
        assertEquals(1, amrCount());

        // Free space runs out while recording: the minute's check stops it and keeps what was made.
        tapRecord();
        // After 65 s the minute's check sees 10 free and stops; the 60000 ms recording is kept,
        // giving 2 rows.
        setFreeSpace(10);
        recordedLength = 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertFalse(recordingShown());
        assertEquals("Not enough free storage to record", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows());

        // The 30 minute cap.
        setFreeSpace(100);
        waitASecond();
        tapRecord();
        recordedLength = 1800000;
        // 31 minutes passes the cap; the saved recording reads 30:00 (1800000 ms) and, as the
        // newest, sits at index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertFalse(recordingShown());
        assertEquals("Recording stopped: 30 minutes is the longest", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows());
        assertEquals(3, amrCount());
        assertEquals("30:00", text(list.getChildAt(0), R.id.tv_record_play_time));

        // Storage unmounted: the recording goes to the app's cache folder, the check reads the internal side.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed, the free-space check reads the data directory: first with
        // 1000 available blocks, which fails, then with 50000, which lets the recording start.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1000, 1000);
        tapRecord();
        assertEquals("Not enough free storage to record", ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        tapRecord();
        recordedLength = 4000;
        tapRecord();
        assertEquals(4, rows());
        // The recording lands in the app's cache under TouchMaster/audio, the only file there.
        assertEquals(1, new File(AppLauncher.app().getCacheDir(), "TouchMaster/audio").list().length);
    }
}
