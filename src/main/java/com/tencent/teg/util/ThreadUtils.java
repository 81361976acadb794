package com.tencent.teg.util;

import android.os.Handler;
import android.os.Looper;

public enum ThreadUtils {
    INSTANCE;

    public static boolean isMainThread() {
        // A thread without a looper has a null myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts r to the main looper; it runs later even when called from the main thread.
     */
    public static void runOnMainThread(Runnable r) {
        // Never runs r inline.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
