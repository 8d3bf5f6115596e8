/*
 * Works through QRcodeTextActivity from the main screen. An empty field shows the app's own tip
 * window. A text is turned into a QR code whose dialog saves the picture to MediaStorage's folder
 * or shares it. The saved picture is picked back through a faked gallery cursor and decoded into
 * the field, and the copy, search and notes buttons use the field's text. Native graphics mode
 * gives bitmaps real pixels, which encoding and QRCodeDecoder need.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.selsavan.point.MainActivity;
import com.selsavan.point.cache.MediaStorage;
import com.think.touchmaster.white.R;
import com.zxing.b.QRCodeDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRcodeTextActivityTest {
    /**
     * Holds a non-ASCII letter, spaces and digits, so the read-back, the search uri's encoding and
     * the UTF-8 notes file are all tested with them.
     */
    private static final String TEXT = "héllo QR 42";

    /**
     * Clicks and lets the app run for a second, so its dialog, toast or started activity is there
     * for the next line.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppLauncher.idle(1000);
    }

    /**
     * The tip is a tv_toast view in an overlay window, so it is looked for among
     * AppLauncher.windows(), and only shown windows count.
     */
    private static boolean tipShown(String text) {
        for (View window : AppLauncher.windows()) {
            TextView tip = (TextView) window.findViewById(R.id.tv_toast);
            if (tip != null && window.isShown() && text.equals(tip.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The gallery's answer to a query of the picture the user picked: its path. */
    private static BaseCursor picked(final String path) {
        // Answers the gallery query with one row. Only the DATA column is known, at index 0;
        // getString returns the path whatever column is asked; close does nothing.
        return new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return path; }
            @Override public void close() { }
        };
    }

    /**
     * From the main screen's QR code row: an empty field shows its tip; a text's QR code is saved
     * to the gallery and read back from its saved picture to the same text; it is shared; the
     * text is copied, searched and added to the notes.
     */
    @Test
    public void makeSaveReadBackAndShare() throws Exception {
        // Mounts external storage, so the save has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = FirstRun.start();
        main.findViewById(R.id.layout_qr_code).performClick();
        AppLauncher.idle(1000);
        QRcodeTextActivity qr = AppLauncher.launchStarted();
        EditText field = (EditText) qr.findViewById(R.id.etQRCodeText);

        tap(qr, R.id.ll_create_qrcode);
        assertTrue(tipShown(qr.getString(R.string.tip_content_not_null)));

        field.setText(TEXT);
        tap(qr, R.id.ll_create_qrcode);
        // The dialog that opens with the code offers both save and share.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save_qrcode).performClick();
        AppLauncher.idle(1000);
        FirstRun.allow();
        assertEquals(qr.getString(R.string.tip_save_success), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(MediaStorage.getPicDir()).listFiles();
        // Exactly one picture is saved, and its name carries the qrcode_ prefix.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("qrcode_"));

        // Cleared, so the text seen afterwards can come only from the decoded picture.
        field.setText("");
        tap(qr, R.id.layout_distingush_qrcode);
        Intent chooser = shadowOf(qr).getNextStartedActivityForResult().intent;
        // The activity starts a chooser, and the pick intent it wraps is in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The content resolver answers a query on this uri with the saved file's path.
        shadowOf(qr.getContentResolver()).setCursor(picked, picked(saved[0].getPath()));
        // The gallery's result: RESULT_OK, with the picked uri as data.
        shadowOf(qr).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(TEXT, field.getText().toString());

        tap(qr, R.id.ll_create_qrcode);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_qrcode).performClick();
        AppLauncher.idle(1000);
        // Sharing also goes through a chooser, and the real intent is its EXTRA_INTENT.
        Intent share = shadowOf(qr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The stream uri points at a file on disk, so the picture that is shared was written out.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

        tap(qr, R.id.ll_copy);
        ClipboardManager clipboard = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(qr, R.id.ll_search);
        // The query is the text percent-encoded from its UTF-8 bytes, so é becomes %C3%A9 and each
        // space becomes %20.
        assertEquals("https://www.google.com/?gws_rd=cr#q=h%C3%A9llo%20QR%2042", shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString());
        tap(qr, R.id.ll_insert_notes);
        // Read as UTF-8 so the é comes back intact; the notes file holds the text followed by one
        // newline.
        assertEquals(TEXT + "\n", new String(Files.readAllBytes(new File(MediaStorage.getAppDir(), "notes.txt").toPath()), "UTF-8"));
    }

    /** A picture without a code, or a path with no picture, reads as no code. */
    @Test
    public void pictureWithoutCode() throws Exception {
        // A plain white 300 by 300 picture: a real image with no code in it.
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        String path = MediaStorage.savePicture("blank", blank);
        // Both cases give null rather than an exception: a readable picture without a code, and a
        // path where no file exists.
        assertNull(QRCodeDecoder.decodeFile(path));
        assertNull(QRCodeDecoder.decodeFile(path + ".none"));
    }
}
