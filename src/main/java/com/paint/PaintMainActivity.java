package com.paint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.selsavan.point.cache.MediaStorage;
import com.selsavan.point.manager.permission.PermissionManager;
import com.selsavan.point.shortcut.BitmapDecoder;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ToastUtil;
import com.think.touchmaster.white.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drawing over a picture: the image named by "extra_background" (a screenshot), or a blank page.
 * Save writes a PNG into the paint folder and adds it to the gallery.
 */
public class PaintMainActivity extends Activity implements View.OnClickListener {
    private static final String EXTRA_BACKGROUND = "extra_background";

    private PaintView paintView;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);
        paintView = (PaintView) findViewById(R.id.paint_view);
        findViewById(R.id.btn_paint_clear).setOnClickListener(this);
        findViewById(R.id.btn_paint_save).setOnClickListener(this);
        findViewById(R.id.btn_paint_close).setOnClickListener(this);

        String path = getIntent().getStringExtra(EXTRA_BACKGROUND);
        if (!TextUtils.isEmpty(path)) {
            Point size = ScreenUtil.getDisplaySize();
            Bitmap background = BitmapDecoder.decodeScaled(path, Math.max(size.x, size.y));
            if (background != null) {
                paintView.setBackgroundImage(background);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_paint_clear) {
            paintView.clear();
        } else if (id == R.id.btn_paint_save) {
            save();
        } else if (id == R.id.btn_paint_close) {
            finish();
        }
    }

    private void save() {
        final Bitmap bitmap = paintView.getBitmap();
        if (bitmap == null || saving) {
            return;
        }
        PermissionManager.getInstance().checkStorageSave(this, new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    writeFile(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                }
            }
        });
    }

    private void writeFile(final Bitmap bitmap) {
        saving = true;
        final File[] saved = new File[1];
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                saved[0] = savePicture(bitmap);
            }
        }, new ThreadManager.Callback() {
            @Override
            public void onComplete() {
                saving = false;
                if (saved[0] != null) {
                    ToastUtil.showToast(R.string.tip_save_success);
                    finish();
                } else {
                    ToastUtil.showToast(R.string.tip_paint_save_failed);
                }
            }
        });
    }

    /**
     * &lt;paint folder&gt;/paint_yyyyMMddHHmmss.png, scanned so the gallery shows it; null on failure.
     */
    private File savePicture(Bitmap bitmap) {
        String dir = MediaStorage.getPaintDir();
        MediaStorage.makeDir(dir);
        File file = new File(dir, "paint_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }
}
