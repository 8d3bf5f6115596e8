/*
 * Decodes image files into Bitmaps of bounded size. decodeScaled works out target dimensions from
 * the file's bounds, and decodeSampled decodes with a coarse inSampleSize and then scales exactly
 * to those dimensions.
 */
package com.selsavan.point.shortcut;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

public class BitmapDecoder {

    public static Bitmap decodeScaled(String path, int px) {
        if(TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int height = opts.outHeight;
        int width = opts.outWidth;
        // The longer side is capped at px, keeping the aspect ratio. For a 4000x3000 file and px
        // 1000, the width becomes 1000 and the height 3000*0.25 = 750. Smaller images keep their
        // size.
        if(width < height) {
            if(height > px) {
                float multiple = px * 1.0f / height;
                width = (int) (width * multiple);
                height = px;
            }
        } else {
            if(width > px) {
                float multiple = px * 1.0f / width;
                height = (int) (height * multiple);
                width = px;
            }
        }

        return decodeSampled(path, width, height);
    }


    public static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options bounds = readBounds(path);
        float multiple = 0f;
        int bWidth = bounds.outWidth;
        int bHeight = bounds.outHeight;
        // inSampleSize takes the truncated larger ratio, so 4000x3000 to 1000x750 gives 4. When
        // the file is no bigger than the target it stays 0, which BitmapFactory treats as 1.
        if (bWidth > width || bHeight > height) {
            float xMultiple = (float)bWidth / (float)width;
            float yMultiple = (float)bHeight / (float)height;
            multiple = Math.max(xMultiple, yMultiple);
        }

        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = (int) multiple;

        Bitmap bitmap = BitmapFactory.decodeFile(path, bounds);
        if(bitmap == null || width == 0 || height == 0) {
            return null;
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static BitmapFactory.Options readBounds(String path) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(path, opts);

        return opts;
    }

}
