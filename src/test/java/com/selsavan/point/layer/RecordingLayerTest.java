/*
 * Drives the recorder panel through one long scenario: a recording is started, and closing the
 * panel turns it into a draggable icon plus an ongoing notification. The panel is then brought
 * back from the icon, from the notification's content intent and after the home and recents keys.
 * Last, recording and playback are controlled from the notifications' buttons. RecorderUser's
 * helpers mount storage, seed a recording, open the panel and tap. The helpers here find the
 * icon's window, fake the system-key broadcast and read notifications from the shadow
 * NotificationManager. Each step asserts on the windows and notifications the previous step left,
 * so the order matters.
 */
package com.selsavan.point.layer;

import static com.selsavan.point.view.RecorderUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.manager.VoiceManager;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 4: closing the busy recorder leaves its notification (and, while recording, the draggable
 * icon); their buttons reach NotificationReceiver; the icon and the notification bring the panel
 * back; the home and recents keys minimise it too.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingLayerTest {

    /** The minimised icon's window, or null. */
    private static View icon() {
        // A window holding both the icon view and the record list is the open panel, so null is
        // returned for it; only a window with the icon and no list counts as the minimised icon.
        View w = window(R.id.iv_minimize_show);
        return w == null || w.findViewById(R.id.rv_record_list) != null ? null : w;
    }

    private static void systemKey(String reason) {
        // The platform reports the home key ("homekey") and the recents key ("recentapps") through
        // this broadcast's "reason" extra; the 700 ms idle lets the app react before the next
        // assertion.
        AppLauncher.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        AppLauncher.idle(700);
    }

    private static Notification posted(int id) {
        // Gives null when nothing is posted under the id, which is how the test proves a
        // notification was cancelled.
        return shadowOf((NotificationManager) AppLauncher.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static int icon(View root, int id) {
        // Gives the resource the ImageView's current drawable was inflated from, so the play/stop
        // state can be compared with R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void minimisesWhileBusyAndComesBack() throws Exception {
        // Enough free space to record, and one earlier recording already on disk, so the list
        // later holds two rows.
        mountStorage(100);
        makeRecording("20240101120000", 1000000000000L, 65000);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports 120000 ms, which becomes the playing notification's
                // progress-bar max below.
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        AppLauncher.start();
        grantAudioAndStorage();
        View panel = openPanel();

        tap(panel.findViewById(R.id.btn_recording));
        // Closing while recording minimises instead of dismissing: the panel's window goes, and
        // the icon and notification 65520 stay.
        tap(panel.findViewById(R.id.btn_close));
        AppLauncher.idle(600);
        assertNull(window(R.id.rv_record_list));
        assertNotNull(icon());
        String title = text(notification(65520), R.id.tv_notice_title);
        // The title carries the elapsed time as mm:ss; after a further 2 s it must differ, showing
        // the notification is refreshed while recording.
        assertTrue(title, title.matches("Recording \\d\\d:\\d\\d"));
        AppLauncher.idle(2000);
        assertNotEquals(title, text(notification(65520), R.id.tv_notice_title));

        // lp is the icon window's live params object, so after a 100-px drag to the right its x is
        // exactly 100 more; the drag must not open the panel.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) icon().getLayoutParams();
        int x = lp.x;
        drag(icon(), 100, -100);
        assertEquals(x + 100, lp.x);
        assertNull(window(R.id.rv_record_list));

        // Tapping the icon restores the panel, removes the icon and cancels the notification; the
        // recording is still running, so its view stays visible.
        tap(icon());
        assertNotNull(window(R.id.rv_record_list));
        assertNull(icon());
        assertNull(posted(65520));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.recording_view).getVisibility());

        systemKey("homekey");
        assertNull(window(R.id.rv_record_list));
        assertNotNull(icon());
        // The user taps the notification itself.
        posted(65520).contentIntent.send();
        // A short idle lets the pending intent reach the app and restore the panel.
        AppLauncher.idle(100);
        assertNotNull(window(R.id.rv_record_list));
        assertNull(icon());

        systemKey("homekey");
        // The stop button in the notification ends the recording and clears both the notification
        // and the icon without reopening the panel.
        notification(65520).findViewById(R.id.iv_recording_stop).performClick();
        AppLauncher.idle(700);
        assertNull(posted(65520));
        assertNull(icon());
        assertFalse(VoiceManager.getInstance().isRecording());
        panel = openPanel();
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.rv_record_list);
        // Two rows: the seeded recording and the one just stopped.
        assertEquals(2, list.getAdapter().getItemCount());
        // The new recording's row comes expanded.
        View row = list.getChildAt(0);
        tap(row.findViewById(R.id.iv_play_record));
        // Recents while playing, not recording: the panel goes, no icon appears, and the playing
        // notification 65521 is posted instead.
        systemKey("recentapps");
        assertNull(window(R.id.rv_record_list));
        assertNull(icon());
        View playing = notification(65521);
        assertEquals(text(row, R.id.tv_record_name), text(playing, R.id.tv_playing_name));
        assertEquals(120000, ((ProgressBar) playing.findViewById(R.id.pb_playing_progress)).getMax());
        // A progress above zero shows the player has advanced since the tap.
        assertTrue(((ProgressBar) playing.findViewById(R.id.pb_playing_progress)).getProgress() > 0);
        assertEquals(R.drawable.ic_notice_stop, icon(playing, R.id.iv_playing_start_stop));

        // Playing shows the stop drawable; one tap pauses and shows play, a second tap resumes.
        playing.findViewById(R.id.iv_playing_start_stop).performClick();
        AppLauncher.idle(100);
        assertFalse(VoiceManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_notice_play, icon(notification(65521), R.id.iv_playing_start_stop));
        notification(65521).findViewById(R.id.iv_playing_start_stop).performClick();
        AppLauncher.idle(100);
        assertTrue(VoiceManager.getInstance().isPlaying());

        notification(65521).findViewById(R.id.iv_playing_close).performClick();
        // Close stops playback and cancels the notification; the idle gives it time to finish.
        AppLauncher.idle(1100);
        assertFalse(VoiceManager.getInstance().isPlaying());
        assertNull(posted(65521));
    }
}
