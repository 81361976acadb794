package com.tencent.teg.util;

import java.io.File;

/**
 * File helpers.
 */
public enum FileUtils {
    INSTANCE;

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because a non-empty directory cannot be deleted; only this file's
        // result is returned.
        return file.delete();
    }
}
