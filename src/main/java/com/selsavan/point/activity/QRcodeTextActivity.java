/*
 * Lets the user enter or receive a piece of text and act on it: copy it, search it, prepend it to
 * a stored note, or render it as a QR code bitmap in a dialog that can save or share the image.
 * Text can come from the launching intent's "result" extra, from a camera scan started under
 * request code 11, or from decoding a gallery picture picked under request code 10. Both of those
 * activity results come back through onActivityResult; the scan text goes straight into inputText,
 * and the decoded picture text is handed to ScanResultManager along with the field. A text watcher
 * keeps the copy, note and search layouts enabled and dark only while the field is non-empty. A
 * screen-off receiver, registered in onCreate and unregistered in onDestroy, hides the soft
 * keyboard when the screen turns off.
 */
package com.selsavan.point.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavan.point.MyApplication;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.manager.FileManagerLauncher;
import com.selsavan.point.manager.ScanResultManager;
import com.selsavan.point.manager.permission.PermissionManager;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.Shortcuts;
import com.selsavan.point.shortcut.TimeUtil;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.cache.MediaStorage;
import com.google.zxing.Result;
import com.think.touchmaster.white.R;
import com.zxing.activity.CaptureActivity;
import com.zxing.b.QRCodeDecoder;

import java.io.File;
import java.io.IOException;

public class QRcodeTextActivity extends BaseActivity {
    private EditText inputText;

    /**
     * Reacts only to ACTION_SCREEN_OFF by hiding the keyboard from inputText's window; the null
     * check makes a broadcast seen while inputText is unset do nothing.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (inputText != null) {
                    InputMethodManager imm = (InputMethodManager) inputText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                }
            }
        }
    };

    /**
     * Shows the "content not null" tip and returns false for null or empty text, and callers stop
     * on false. copyText, searchText and insertTextToNote pass trimmed text, so "   " counts as
     * empty there, while didQRCodeCreate passes the raw text, so "   " passes.
     */
    private boolean checkTextNotEmpty(String text) {
        if (TextUtils.isEmpty(text)) {
            ToastUtil.showMessage(getString(R.string.tip_content_not_null));
            return false;
        } else {
            return true;
        }
    }

    /**
     * These icons, labels and layouts are restyled together by the watcher in initViews, and each
     * must be assigned before the first text change reaches afterTextChanged.
     */
    private ImageView copyIcon;
    private ImageView insertNotesIcon;
    private ImageView searchIcon;

    private TextView copyLabel;
    private TextView insertNotesLabel;
    private TextView searchLabel;

    private LinearLayout copyLayout;
    private LinearLayout insertNotesLayout;
    private LinearLayout searchLayout;

    /**
     * Finds the views, wires the watcher and press feedback, and leaves the three action layouts
     * disabled. The watcher uses copyIcon and the other fields that are assigned further down in
     * this method. This works because afterTextChanged runs only on a text change, and the first
     * one comes from fillTextFromIntent or the user after this method returns.
     */
    private void initViews() {
        inputText = ViewUtils.findView(this, R.id.etQRCodeText);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" gives length 1, so the black icons, black_dark labels and
                // enabled layouts are used; deleting it brings back the plain icons, white_gray
                // labels and disabled layouts.
                if (s.length() > 0) {
                    copyIcon.setImageResource(R.drawable.ic_copy_black);
                    insertNotesIcon.setImageResource(R.drawable.ic_insert_notes_black);
                    searchIcon.setImageResource(R.drawable.ic_qrcode_search_black);

                    copyLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_dark, null));
                    insertNotesLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_dark, null));
                    searchLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_dark, null));

                    copyLayout.setEnabled(true);
                    insertNotesLayout.setEnabled(true);
                    searchLayout.setEnabled(true);
                } else {
                    copyIcon.setImageResource(R.drawable.ic_copy);
                    insertNotesIcon.setImageResource(R.drawable.ic_insert_notes);
                    searchIcon.setImageResource(R.drawable.ic_qrcode_search);

                    copyLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray, null));
                    insertNotesLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray, null));
                    searchLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray, null));

                    copyLayout.setEnabled(false);
                    insertNotesLayout.setEnabled(false);
                    searchLayout.setEnabled(false);
                }
            }
        });

        ViewUtils.findView(this, R.id.ll_create_qrcode);

        View copy = ViewUtils.findView(this, R.id.ll_copy);
        PressFeedback.applyClickFeedback(copy);

        View search = ViewUtils.findView(this, R.id.ll_search);
        PressFeedback.applyClickFeedback(search);

        View insertNotes = ViewUtils.findView(this, R.id.ll_insert_notes);
        PressFeedback.applyClickFeedback(insertNotes);

        View recognizePhoto = ViewUtils.findView(this, R.id.layout_distingush_qrcode);
        PressFeedback.applyClickFeedback(recognizePhoto);

        View recognizeCamera = ViewUtils.findView(this, R.id.layout_scan_qrcode);
        PressFeedback.applyClickFeedback(recognizeCamera);

        copyIcon = ViewUtils.findView(this, R.id.iv_copy);
        insertNotesIcon = ViewUtils.findView(this, R.id.iv_insert_notes);
        searchIcon = ViewUtils.findView(this, R.id.iv_search);

        copyLabel = ViewUtils.findView(this, R.id.tv_copy);
        insertNotesLabel = ViewUtils.findView(this, R.id.tv_insert_notes);
        searchLabel = ViewUtils.findView(this, R.id.tv_search);

        // These are the same ll_copy, ll_insert_notes and ll_search views as copy, insertNotes and
        // search above, fetched again into LinearLayout fields for the watcher.
        copyLayout = ViewUtils.findView(this, R.id.ll_copy);
        insertNotesLayout = ViewUtils.findView(this, R.id.ll_insert_notes);
        searchLayout = ViewUtils.findView(this, R.id.ll_search);

        // The field starts empty, so the actions start disabled until the watcher sees text.
        copyLayout.setEnabled(false);
        insertNotesLayout.setEnabled(false);
        searchLayout.setEnabled(false);
    }

    /**
     * Registers or unregisters screenOffReceiver. Any exception is printed and swallowed, so an
     * unregister that the framework rejects, for example for a receiver that is not registered,
     * does not crash onDestroy.
     */
    private void toggleScreenOffReceiver(boolean register) {
        try {
            if (register) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(screenOffReceiver, filter);
            } else {
                unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a non-empty "result" extra is used. Setting it fires the watcher, which enables the
     * actions, and the selection call puts the cursor after the last character, e.g. index 5 for
     * "hello".
     */
    private void fillTextFromIntent() {
        String text = getIntent().getStringExtra("result");
        if (!TextUtils.isEmpty(text)) {
            inputText.setText(text);
            inputText.setSelection(text.length());
        }
    }

    /**
     * Hands the trimmed text to Shortcuts.copyText and shows the copy-success toast; empty text
     * only shows the tip.
     */
    public void copyText(View view) {
        String text = inputText.getText().toString().trim();
        if (checkTextNotEmpty(text)) {
            Shortcuts.copyText(text);
            ToastUtil.showToast(getString(R.string.tip_copy_success));
        }
    }

    /**
     * Encodes the untrimmed field text with QRCodeEncoder at a size of 70% of the display width
     * and shows the result in a QrCodeDialog. Example: a 1080-pixel-wide display gives (int)(0.7 *
     * 1080) = 756.
     */
    public void didQRCodeCreate(View view) {
        String text = inputText.getText().toString();

        // 内容为空时弹出软键盘
        if (!checkTextNotEmpty(text)) {
            // On empty text, the keyboard is raised on the field so the user can type right away.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputText, 0);
            return;
        }

        int size = (int) (0.7 * ScreenUtil.getDisplaySize().x);

        Bitmap mBitmap = com.zxing.c.QRCodeEncoder.encodeAsBitmap(text, size);

        // setBitmap must come after construction, because the constructor is what finds
        // qrcodeImage; the constructor already shows the dialog, and show() is called again on the
        // same AlertDialog.
        QrCodeDialog qrCodeDialog = new QrCodeDialog(this);
        qrCodeDialog.setBitmap(mBitmap);
        qrCodeDialog.show();
    }

    ;

    /**
     * After 400 ms on the application handler, checks camera permission and starts CaptureActivity
     * under request code 11 only when the callback reports true; its "result" extra is read in
     * onActivityResult.
     */
    public void didRecognizeCamera(View view) {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PermissionManager.getInstance().checkCameraPreview(QRcodeTextActivity.this, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            Intent intent = new Intent(QRcodeTextActivity.this, CaptureActivity.class);
                            QRcodeTextActivity.this.startActivityForResult(intent, 11);
                        }
                    }
                });
            }
        }, 400);
    }

    /**
     * Follows the same pattern with a 200 ms delay and a storage check, then opens a chooser over
     * ACTION_PICK for any image type under request code 10.
     */
    public void didRecognizePhoto(View view) {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PermissionManager.getInstance().checkStorageSave(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // 用于打开相册
                            Intent innerIntent = new Intent();
                            innerIntent.setAction(Intent.ACTION_PICK);
                            innerIntent.setType("image/*");
                            Intent wrapperIntent = Intent.createChooser(innerIntent, getString(R.string.tip_select_qrcode_pic));
                            QRcodeTextActivity.this.startActivityForResult(wrapperIntent, 10);
                        }
                    }
                });
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled pick or scan, is dropped before the
        // request code is examined.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 10:
                // Resolves the picked content URI to a file path by reading the MediaStore DATA
                // column of the first row; without a row the empty default is kept.
                String[] proj = {MediaStore.Images.Media.DATA};
                //优先保证该变量的赋值，否则报未复制错误
                String picPath = "";
                Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        picPath = cursor.getString(columnIndex);
                    }
                    // The cursor is closed before decoding because only the path string is needed
                    // afterwards. When the query returns a null cursor, this branch does nothing
                    // at all and shows no toast.
                    cursor.close();
                    Result result = QRCodeDecoder.decodeFile(picPath);
                    // A null decode result is reported with the parsing-failure toast; otherwise
                    // the decoded text and the field go to ScanResultManager.
                    if (result == null) {
                        Toast.makeText(QRcodeTextActivity.this,
                                getString(R.string.tip_parsing_failure), Toast.LENGTH_LONG).show();
                    } else {
                        ScanResultManager.getInstance().handleResult(result.getText(), inputText);
                    }
                }
                break;
            case 11:
                // Puts the scanner's "result" extra straight into the field, which fires the
                // watcher.
                Bundle bundle = data.getExtras();
                String code = bundle.getString("result");
                inputText.setText(code);
                break;
        }
    }

    /**
     * Once storage access is granted, prepends the trimmed text and a newline to the stored
     * "key_note" value, shows a toast and asks FileManagerLauncher to refresh notes. Example: text
     * "abc" with stored note "xyz" stores "abc\nxyz". text is final so that the callback can
     * capture it.
     */
    public void insertTextToNote(View view) {
        final String text = inputText.getText().toString().trim();
        if (!checkTextNotEmpty(text)) {
            return;
        }
        PermissionManager.getInstance().checkStorageAccess(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // Reads through one sdcard DataSave instance and writes the combined note
                    // through a newly created one of the same type.
                    DataSave dataSave = DataSave.create(DataSave.save_type.save_to_sdcard);
                    String oldNote = dataSave.getString("key_note");
                    String newNote = text + "\n" + oldNote;
                    DataSave.create(DataSave.save_type.save_to_sdcard).putString("key_note", newNote);
                    ToastUtil.showToast(getString(R.string.tip_insert_notes_success));
                    FileManagerLauncher.getInstance().refreshNotes();
                }
            }
        });
    }

    /**
     * setContentView must run before initViews finds views. initViews must run before
     * fillTextFromIntent so that the watcher and its fields exist when the text is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_qr);

        initViews();
        fillTextFromIntent();

        setTitleText(R.string.qrcode);
        toggleScreenOffReceiver(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        toggleScreenOffReceiver(false);
    }

    /**
     * Hands the trimmed text to Shortcuts.searchText; empty text only shows the tip.
     */
    public void searchText(View view) {
        String text = inputText.getText().toString().trim();
        if (checkTextNotEmpty(text)) {
            Shortcuts.searchText(text);
        }
    }

    /**
     * Wraps an AlertDialog that is shown in the constructor, with its window content replaced by
     * dialog_qrcode_show. The bitmap given to setBitmap is what both save and share use, and both
     * do nothing while it is null.
     */
    private class QrCodeDialog {
        private Bitmap bitmap;

        Context context;
        AlertDialog dialog;
        ImageView qrcodeImage;
        TextView saveLabel;
        TextView shareLabel;

        public QrCodeDialog(Context context) {
            this.context = context;
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before its window's content view is replaced, so the custom
            // layout is set after the AlertDialog has installed its own.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_qrcode_show);
            // The width is 90% of the real screen width, e.g. 1080 gives 972 pixels; the height
            // wraps the content.
            window.setLayout((int) (ScreenUtil.getRealSize().x * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

            qrcodeImage = (ImageView) window.findViewById(R.id.iv_qrcode);
            saveLabel = (TextView) window.findViewById(R.id.tv_save_qrcode);
            shareLabel = (TextView) window.findViewById(R.id.tv_share_qrcode);

            bindSaveClick();
            bindShareClick();
        }

        /**
         * The dialog is dismissed before saving, so the permission flow runs without it on screen.
         */
        private void bindSaveClick() {
            PressFeedback.applyClickFeedback(saveLabel);
            saveLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    saveQrcode();
                }
            });
        }

        /**
         * After storage access is granted, saves the bitmap as "qrcode_" plus the current time
         * from TimeUtil.formatCompactDateTime, inserts the file into the gallery and shows the
         * success toast. An IOException is only printed, and no toast appears.
         */
        private void saveQrcode() {
            if (bitmap != null) {
                PermissionManager.getInstance().checkStorageAccess(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            String name = "qrcode_" + TimeUtil.formatCompactDateTime(System.currentTimeMillis());
                            try {
                                // 以系统时间给二维码命名
                                String filePath = MediaStorage.savePicture(name, bitmap);
                                File file = new File(filePath);
                                MediaStorage.insertToGallery(file);
                                ToastUtil.showToast(getString(R.string.tip_save_success));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        /**
         * 分享二维码，需存储权限
         */
        private void shareQrcode() {
            // After storage access is granted, saves the bitmap under the qrcode string as its
            // name, then sends its file URI with ACTION_SEND through a chooser, with the share
            // string as text and subject. Unlike saveQrcode, the name carries no timestamp, and
            // any exception is printed rather than shown.
            if (bitmap != null) {
                PermissionManager.getInstance().checkStorageAccess(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // 先保存在手机上，再分享图片路径
                            try {
                                String filePath = MediaStorage.savePicture(getString(R.string.qrcode), bitmap);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.qrcode_share));
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qrcode_share));
                                shareIntent.setType("image/*");
                                QRcodeTextActivity.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.qrcode_share)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        public void show() {
            dialog.show();
        }

        /**
         * Shows the bitmap in the dialog and keeps it for saveQrcode and shareQrcode.
         */
        public void setBitmap(Bitmap bitmap) {
            qrcodeImage.setImageBitmap(bitmap);
            this.bitmap = bitmap;
        }

        /**
         * As with saving, the dialog is dismissed first and then shareQrcode runs.
         */
        public void bindShareClick() {
            PressFeedback.applyClickFeedback(shareLabel);
            shareLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    shareQrcode();
                }
            });
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }
}
