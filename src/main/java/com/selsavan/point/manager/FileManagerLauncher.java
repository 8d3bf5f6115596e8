/*
 * Two unrelated jobs behind one lazily made instance. launch looks through the launcher apps for a
 * package name suggesting a file browser and starts the first match; otherwise it falls back to a
 * system GET_CONTENT chooser for any openable file, or a toast when nothing handles it.
 * refreshNotes overwrites the notes file with the text stored under key_note, creating the folder
 * if needed.
 */
package com.selsavan.point.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.cache.MediaStorage;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.model.AppInfo;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.ToastUtil;
import com.think.touchmaster.white.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Opens a file browser, and keeps the QR screen's notes as a text file in the app folder, where
 * that browser finds them.
 */
public class FileManagerLauncher {
    private static FileManagerLauncher instance;

    private FileManagerLauncher() {
    }

    public static FileManagerLauncher getInstance() {
        if (instance == null) {
            synchronized (FileManagerLauncher.class) {
                if (instance == null) {
                    instance = new FileManagerLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * The notes file: &lt;app folder&gt;/notes.txt.
     */
    private static String getNotesPath() {
        return MediaStorage.getAppDir() + "/notes.txt";
    }

    /**
     * The first installed file manager app; without one, the system's document browser.
     */
    public void launch() {
        Context context = MyApplication.getInstance();
        List<AppInfo> apps = AppUtils.getLauncherApps(context);
        if (apps != null) {
            for (AppInfo app : apps) {
                // Lower-cased so that names in any case match; for example, a package named
                // x.y.FileExplorer contains fileexplorer.
                String pkg = app.getPackageName().toLowerCase();
                if (pkg.contains("filemanager") || pkg.contains("fileexplorer")) {
                    AppUtils.launchApp(app);
                    return;
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // NEW_TASK is required because the context is the application, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking that something resolves the intent first avoids starting an intent no activity
        // can take.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ToastUtil.showToast(R.string.tip_not_found_app);
        }
    }

    /**
     * Rewrites the notes file from the notes kept under key_note on the sdcard store.
     */
    public void refreshNotes() {
        String notes = DataSave.create(DataSave.save_type.save_to_sdcard).getString("key_note");
        File file = new File(getNotesPath());
        // FileOutputStream fails when the folder is missing, so the parent is made first.
        MediaStorage.makeDir(file.getParent());
        Writer writer = null;
        try {
            // Opening the stream truncates an existing file, so the file always holds exactly the
            // current notes, written as UTF-8.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // Null or empty notes leave an empty file rather than a missing one.
            writer.write(TextUtils.isEmpty(notes) ? "" : notes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // Closing flushes the writer; a failure here is only logged.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
