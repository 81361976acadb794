package com.tencent.teg.network.image;

import android.content.Context;

/**
 * Store of image files; the facade only builds it for the {@code ImageLoader}.
 */
public class ImageFileStore {

    private final Context context;

    public ImageFileStore(Context context) {
        // Keeps the context as passed; no file is touched at construction.
        this.context = context;
    }
}
