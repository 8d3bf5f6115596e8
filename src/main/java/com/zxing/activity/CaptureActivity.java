/*
 * Opens the camera in onResume and releases it in onPause. The preview needs both a camera and a
 * surface, so openCamera and surfaceCreated each call startPreview, and the second of the two
 * succeeds. Frames come through a one-shot preview callback that onPreviewFrame re-arms after each
 * frame without a code. A decoded text sets handled, closes the camera and finishes, and handled
 * stops a later resume or frame from scanning again. In plain auto focus mode, focusTask keeps
 * asking for focus through the application's shared handler.
 */
package com.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.selsavan.point.MyApplication;
import com.selsavan.point.activity.BaseActivity;
import com.selsavan.point.activity.QRcodeTextActivity;
import com.think.touchmaster.white.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a QR code with the back camera. Each preview frame is read as it arrives (one frame at a
 * time: the next one is asked for only after a frame held no code). Opened for a result, it
 * returns the text in the "result" extra; opened on its own, it hands the text to
 * QRcodeTextActivity under the same extra.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Milliseconds from the end of one autofocus to the next request.
     */
    private static final long FOCUS_INTERVAL = 2000;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private boolean previewing;
    private boolean handled;
    private int previewWidth;
    private int previewHeight;
    private MultiFormatReader reader;

    /**
     * The next run is posted only from the focus callback, so requests never overlap. It stops
     * when previewing is false or the camera is gone, and closeCamera removes any pending run.
     */
    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            if (camera == null || !previewing) {
                return;
            }
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera cam) {
                        MyApplication.getInstance().handler.postDelayed(focusTask, FOCUS_INTERVAL);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setTitleText(R.string.scan_qrcode);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // One reader serves every frame; the hint limits it to QR codes.
        reader = new MultiFormatReader();
        reader.setHints(hints);

        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        // handled keeps a resume that comes after a result from reopening the camera while the
        // activity finishes.
        if (camera != null || handled) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
        }
        // With no camera the activity shows a short message and ends at once.
        if (camera == null) {
            Toast.makeText(this, R.string.tip_camera_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus needs no requests from the app; plain auto focus is driven by focusTask
        // instead.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            // Some cameras refuse a focus mode they list; keep their defaults.
            e.printStackTrace();
        }
        // Read back after setParameters, so this is the size the camera actually uses;
        // onPreviewFrame needs it to interpret each frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;

        // The activity is portrait and the back camera's sensor is mounted landscape.
        camera.setDisplayOrientation(90);
        // Armed before the preview starts so the first frame is delivered.
        camera.setOneShotPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Only plain auto mode needs explicit focus calls.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
            focusTask.run();
        }
    }

    private void closeCamera() {
        MyApplication.getInstance().handler.removeCallbacks(focusTask);
        if (camera == null) {
            return;
        }
        // Cleared first so no frame reaches onPreviewFrame while the camera is being released.
        camera.setOneShotPreviewCallback(null);
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
        camera.release();
        camera = null;
    }

    /**
     * Reads the luminance (Y) plane of an NV21 preview frame; the QR reader finds a code in any
     * rotation, so the landscape frame is read as it is.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The Y plane alone needs width times height bytes: a 1280 by 720 preview needs 921600 of
        // its 1382400-byte NV21 buffer.
        if (handled || data == null || previewWidth <= 0 || data.length < previewWidth * previewHeight) {
            return;
        }
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                    0, 0, previewWidth, previewHeight, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code in this frame.
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // Clears the reader's state from this attempt before the next frame.
            reader.reset();
        }

        if (result != null) {
            handleResult(result.getText());
        } else if (camera != null) {
            // Re-armed only after a miss, so one frame is read at a time; once the camera is
            // closed the loop ends.
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void handleResult(String text) {
        handled = true;
        closeCamera();
        // Non-null only when the activity was started for a result.
        if (getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, QRcodeTextActivity.class);
            intent.putExtra("result", text);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; if it is still open when a new surface arrives, surfaceCreated
        // restarts the preview on it.
        hasSurface = false;
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }
}
