/*
 * Stages the recorder tests. Storage state and free space are set through the Robolectric shadows,
 * and recordings are empty files whose playback length the media player shadow reports. Touches
 * are sent to overlay windows. openPanel toggles the recorder function directly and returns the
 * overlay window, found by a view id in it, which tests then read and tap.
 */
package com.selsavan.point.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.manager.QuickFuncManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The recorder's user and device in the recorder tests: storage, recordings, taps, notifications. */
public class RecorderUser {

    /** A phone with its storage mounted and freeMb megabytes free on it. */
    public static void mountStorage(int freeMb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(freeMb);
    }

    public static void setFreeSpace(int freeMb) {
        // Free megabytes become blocks of ShadowStatFs.BLOCK_SIZE bytes, counted as both free and
        // available out of 100000 in total. The product is an int, so freeMb must stay under 2048.
        int blocks = freeMb * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    public static void grantAudioAndStorage() {
        shadowOf(AppLauncher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File audioDir() {
        return new File(Environment.getExternalStorageDirectory(), "TouchMaster/audio");
    }

    /** A recording the device holds, as the recorder names them, whose media the player reads as lengthMs long. */
    public static File makeRecording(String stamp, long modified, int lengthMs) throws IOException {
        audioDir().mkdirs();
        // The file stays empty: its length comes only from the media info keyed by its path, and
        // its modification time is set from modified.
        File file = new File(audioDir(), "Recording_" + stamp + ".amr");
        file.createNewFile();
        file.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return file;
    }

    /** The user opens the recorder from the quick functions (the permissions already given). */
    public static View openPanel() {
        QuickFuncManager.getInstance().toggleFunc(QuickFuncManager.FUNC_RECORDER);
        // After 600 ms of idling the recorder window is looked up; the result is null if it is not
        // shown.
        AppLauncher.idle(600);
        return window(com.think.touchmaster.white.R.id.rv_record_list);
    }

    /** The shown overlay window that holds a view with this id, or null. */
    public static View window(int id) {
        for (View w : AppLauncher.windows()) {
            // Only windows currently shown count, so a closed recorder gives null.
            if (w.isShown() && w.findViewById(id) != null) {
                return w;
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger goes down on the middle of the view's shown part, moves by dx, dy and lifts, through its window. */
    public static void drag(View v, float dx, float dy) {
        Rect shown = new Rect();
        // The centre of the visible part is used, so a clipped view is still hit; a view off
        // screen fails the test.
        if (!v.getGlobalVisibleRect(shown)) {
            throw new AssertionError("not on the screen: " + v);
        }
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            // Four moves at 10 ms steps of event time, then UP at 50 ms. The times are set rather
            // than read from the clock, so no idling is needed inside the gesture.
            for (int i = 1; i <= 4; i++) {
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
            }
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppLauncher.idle(100);
    }

    public static void tap(View v) {
        // With no offset only DOWN and UP are sent.
        drag(v, 0, 0);
    }

    /** The posted notification's content as the status bar shows it, or null. */
    public static View notification(int id) {
        NotificationManager nm = (NotificationManager) AppLauncher.app().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(id);
        // The RemoteViews are inflated into a fresh FrameLayout parent; the result is null when no
        // notification has this id.
        return n == null ? null : n.contentView.apply(AppLauncher.app(), new FrameLayout(AppLauncher.app()));
    }
}
