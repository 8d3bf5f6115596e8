/*
 * Installs four fake apps, runs each screen-opening function through QuickUser, and checks the
 * started component, the NEW_TASK flag and that the panel has closed. The Paint intent is left
 * queued and then launched to draw and save a stroke, whose PNG is read back. The top bar's search
 * field is then used for cut, paste, copy and select-all via Shortcuts, and for the two kinds of
 * web search.
 */
package com.selsavan.point.shortcut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.cache.MediaStorage;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.view.QuickUser;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The functions that open a screen: each, run from its cell, closes the panel and starts its own
 * target; Paint, opened, saves a stroke drawn; the search field's text actions and web search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class ShortcutsLaunchTest {

    @Test
    public void launchingFunctionsPaintAndSearch() throws Exception {
        // The entries are pairs of package and label; the flag passed to install is false only for
        // the calculator.
        String[] apps = {"com.android.dialer", "Phone", "com.android.messaging", "Messages",
                "com.android.calculator2", "Calculator", "com.android.camera2", "Camera",
                "org.example.filemanager", "My Files"};
        for (int i = 0; i < apps.length; i += 2) {
            QuickUser.install(apps[i], apps[i + 1], !apps[i].contains("calculator"));
        }
        QuickUser.start();

        // Pairs of function name and the activity class it must start; Paint is last on purpose.
        String[] table = {"QR scanner", "com.zxing.activity.CaptureActivity",
                "Files", "org.example.filemanager.Main",
                "Themes", "com.selsavan.point.activity.ThemeListActivity",
                "Settings", "com.selsavan.point.MainActivity",
                "Phone", "com.android.dialer.Main", "Messages", "com.android.messaging.Main",
                "Calculator", "com.android.calculator2.Main", "Camera", "com.android.camera2.Main",
                "Paint", "com.paint.PaintMainActivity"};
        for (int i = 0; i < table.length; i += 2) {
            QuickUser.runFunction(table[i]);
            Intent started = shadowOf(AppLauncher.app()).peekNextStartedActivity();
            assertEquals(table[i + 1], started.getComponent().getClassName());
            // Activities started from outside an activity need FLAG_ACTIVITY_NEW_TASK, so every
            // function must set it.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertFalse(MainDialogLayer.getInstance().isShowing());
            // peek leaves each intent queued, so all but the last are taken off here. Paint's
            // intent stays in the queue for the launch that follows the loop.
            if (i < table.length - 2) {
                shadowOf(AppLauncher.app()).getNextStartedActivity();
            }
        }

        Activity paint = AppLauncher.launchStarted();
        View page = paint.findViewById(R.id.paint_view);
        long down = SystemClock.uptimeMillis();
        // Eleven events at y = 40: DOWN at x = 20, MOVE from 30 to 110, and UP at 120. This makes
        // a horizontal stroke, so (70, 40) lies on it and (70, 80) lies 40 px below it.
        for (int x = 20; x <= 120; x += 10) {
            int action = x == 20 ? MotionEvent.ACTION_DOWN : x == 120 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            page.dispatchTouchEvent(MotionEvent.obtain(down, down, action, x, 40, 0));
        }
        // Storage was granted for Files; written on a worker thread, the screen closes once saved.
        paint.findViewById(R.id.btn_paint_save).performClick();
        // Waits at most 100 × 100 ms = 10 s of idle time for the save to finish the activity.
        for (int i = 0; i < 100 && !paint.isFinishing(); i++) {
            AppLauncher.idle(100);
        }
        // Reads the first file in the paint folder, so this expects exactly the one saved picture
        // there.
        byte[] png = Files.readAllBytes(new File(MediaStorage.getPaintDir()).listFiles()[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.RED, picture.getPixel(70, 40));
        assertEquals(Color.WHITE, picture.getPixel(70, 80));

        QuickUser.runFunction("Home");
        assertTrue(shadowOf(AppLauncher.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The top bar's search: the text actions on its field, then a web search of a text and of
        // an address.
        QuickUser.openPanel();
        QuickUser.tap(MainDialogLayer.getInstance().getView().findViewById(R.id.layout_topbar));
        EditText field = (EditText) AppLauncher.launchStarted().findViewById(R.id.et_search);
        ClipboardManager clipboard = AppLauncher.app().getSystemService(ClipboardManager.class);
        field.setText("touch point");
        // Start 11 and end 6 select "point"; the cut leaves "touch " and puts "point" on the
        // clipboard, and the paste puts it back.
        field.setSelection(11, 6);
        Shortcuts.cutText(field);
        assertEquals("touch ", field.getText().toString());
        assertEquals("point", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Shortcuts.pasteText(field);
        assertEquals("touch point", field.getText().toString());
        // Selects "touch" (characters 0 to 5).
        field.setSelection(0, 5);
        Shortcuts.copySelectedText(field);
        // The clipboard and the toast are checked only after idling.
        AppLauncher.idle(100);
        assertEquals("touch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        Shortcuts.selectAll(field);
        AppLauncher.idle(200);
        // The whole of "touch point" is 11 characters.
        assertEquals(11, field.getSelectionEnd() - field.getSelectionStart());

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Plain text becomes a Google query, with the space encoded as %20.
        assertEquals("https://www.google.com/?gws_rd=cr#q=touch%20point", web.getDataString());
        field.setText("www.example.com/docs");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://www.example.com/docs", shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString());
    }
}
