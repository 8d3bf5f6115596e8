/*
 * Reports free bytes on the two standard storage roots through StatFs, using the long-valued
 * getters where the platform has them.
 */
package com.selsavan.point.shortcut;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space, in bytes, that an app may still write on the external storage and on the internal
 * data partition.
 */
public class StorageUtil {

    public static long getExternalFreeSize() {
        return getFreeSize(Environment.getExternalStorageDirectory());
    }

    public static long getInternalFreeSize() {
        return getFreeSize(Environment.getDataDirectory());
    }

    /**
     * Available blocks (the ones an app may use) times the block size; 0 when the path cannot be
     * read.
     */
    private static long getFreeSize(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
            // Older platforms only offer the int getters. The cast to long before multiplying
            // keeps a large partition from overflowing int; for example, 2,000,000 blocks of 4096
            // bytes is 8,192,000,000.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
