package com.tencent.teg.inject;

import android.content.Context;

import com.tencent.teg.security.MD5;
import com.tencent.teg.util.IOUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Paths and checks for files downloaded into the app's files dir (e.g. the patch of command 107).
 */
public final class ClassLoaderHelper {
    private ClassLoaderHelper() {
    }

    /**
     * Absolute path of relative under the app's files dir; nothing is created.
     */
    public static String generateTargetPath(Context context, String relative) {
        return new File(context.getFilesDir(), relative).getAbsolutePath();
    }

    /**
     * True for an existing, non-empty regular file.
     */
    public static boolean isFileValid(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * True when the MD5 of the file at path equals md5 (case ignored); false on any error.
     */
    public static boolean verify(Context context, String path, String md5) {
        DataInputStream in = null;
        try {
            File file = new File(path);
            // The whole file is read into one array of its length.
            byte[] bytes = new byte[(int) file.length()];
            in = new DataInputStream(new FileInputStream(file));
            // readFully throws EOFException if the file shrank after its length was taken; that
            // gives false.
            in.readFully(bytes);
            // equalsIgnoreCase accepts upper- or lower-case hex; a null md5 gives false.
            return MD5.getInstance().digest(bytes).equalsIgnoreCase(md5);
        } catch (Throwable t) {
            return false;
        } finally {
            IOUtils.closeSilently(in);
        }
    }
}
