/*
 * decodeFile loads a downscaled copy of the picture, copies its pixels into an RGB luminance
 * source and frees the bitmap. decode then tries two binarizers in turn with a reader set to QR
 * only and to try harder. An empty path, an unreadable file or a picture with no code gives null.
 */
package com.zxing.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from a picture file.
 */
public class QRCodeDecoder {

    /** Pictures are scaled down to about this many pixels on their longer side before reading. */
    private static final int MAX_SIDE = 1200;

    /**
     * The QR code in the picture at path, or null when the file cannot be read or holds no code.
     */
    public static Result decodeFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = load(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel of the downscaled bitmap, so the longer side is at most MAX_SIDE
        // entries.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Recycled once its pixels are copied; the luminance source uses only the int array.
        bitmap.recycle();
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private static Bitmap load(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that doesn't decode as an image leaves no positive size, so it stops here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample until the scaled longer side fits: a 4000 px side gives 2000 at 2 and
        // 1000 at 4, so the sample is 4.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Tries the local-threshold binarizer first (best for photos), then the global one (best for
     * clean, evenly lit codes such as a saved QR picture).
     */
    public static Result decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            // Both attempts read the same source; reset clears the reader between them.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // Try the other binarizer below.
        } finally {
            reader.reset();
        }
        try {
            return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
