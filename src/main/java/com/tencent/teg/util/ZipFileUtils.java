package com.tencent.teg.util;

// Only handed out by AndroidUtil.getZipFileUtils(); nothing calls members on it.
public enum ZipFileUtils {
    INSTANCE
}
