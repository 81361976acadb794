package com.tencent.teg.util;

import android.content.Context;
import android.os.Environment;

/**
 * Storage helpers.
 */
public enum StorageUtils {
    INSTANCE;

    /**
     * True when external storage is mounted read/write.
     */
    public static boolean isExternalStorageAvailable(Context context) {
        // context is not read; read-only media counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
