/*
 * Feeds CaptureActivity synthetic camera preview frames through onPreviewFrame instead of a live
 * camera. It checks both ways the decoded text leaves: as a result to the QRcodeTextActivity that
 * started the scanner, and, when the scanner is opened from the panel, by starting a new
 * QRcodeTextActivity. Robolectric does not deliver activity results itself, so the test sets the
 * calling activity and hands the result back by hand.
 */
package com.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.selsavan.point.MainActivity;
import com.selsavan.point.activity.QRcodeTextActivity;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A preview frame (NV21) of the camera with the QR code of text (ISO-8859-1, no ECI, as most printed codes) or none before it. */
    private static byte[] frame(String text) throws Exception {
        // The camera is opened only to read its preview size and is released at once.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.release();
        // NV21 holds a full-size luminance plane plus half as many chroma bytes, so a 640x480
        // preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // The code fills three quarters of the shorter edge, e.g. 360 pixels on 640x480,
            // centred by offsets (640-360)/2 = 140 across and (480-360)/2 = 60 down.
            int side = Math.min(size.width, size.height) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Writes only the luminance plane, row-major at y*width+x; dark modules become
                    // 0 on the white 255 background.
                    frame[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    /**
     * Scanning from the QR code screen: frames without a code are passed over, the first frame
     * with one returns its text to the field. Opened on its own from the panel's QR button, the
     * scanner hands its text to a new QR code screen.
     */
    @Test
    public void scan() throws Exception {
        MainActivity main = FirstRun.throughGuide();
        main.findViewById(R.id.layout_qr_code).performClick();
        AppLauncher.idle(1000);
        QRcodeTextActivity qr = AppLauncher.launchStarted();
        qr.findViewById(R.id.layout_scan_qrcode).performClick();
        AppLauncher.idle(1000);
        FirstRun.allow();
        ShadowActivity.IntentForResult started = shadowOf(qr).getNextStartedActivityForResult();
        CaptureActivity capture = AppLauncher.launch(started.intent);
        shadowOf(capture).setCallingActivity(qr.getComponentName());
        capture.onPreviewFrame(frame(null), null);
        // Still open after a blank frame, so the scanner keeps waiting for a later frame.
        assertFalse(capture.isFinishing());
        capture.onPreviewFrame(frame("héllo camera"), null);
        // Passes the scanner's recorded result code and intent to the QR screen's
        // onActivityResult, together with the intent it was started with.
        shadowOf(qr).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("héllo camera", ((EditText) qr.findViewById(R.id.etQRCodeText)).getText().toString());

        FirstRun.touch(SmallDotLayer.getInstance().getView());
        FirstRun.tapInWindows(R.id.btn_qr_code);
        CaptureActivity alone = AppLauncher.launchStarted();
        alone.onPreviewFrame(frame("https://example.org/scan"), null);
        AppLauncher.idle(500);
        QRcodeTextActivity handed = AppLauncher.launchStarted();
        assertEquals("https://example.org/scan", ((EditText) handed.findViewById(R.id.etQRCodeText)).getText().toString());
    }
}
