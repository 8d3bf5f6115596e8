/*
 * Fills an EditText with a scanned result and moves the cursor to its end; a null field or empty
 * text leaves everything unchanged.
 */
package com.selsavan.point.manager;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Puts the text read from a QR code into the field it belongs to.
 */
public class ScanResultManager {

    private static ScanResultManager instance;

    private ScanResultManager() {
    }

    public static ScanResultManager getInstance() {
        if (instance == null) {
            instance = new ScanResultManager();
        }
        return instance;
    }

    public void handleResult(String text, EditText input) {
        if (input == null || TextUtils.isEmpty(text)) {
            return;
        }
        input.setText(text);
        // The cursor goes after the last character, so typing continues from the end of the
        // scanned text.
        input.setSelection(input.getText().length());
    }
}
