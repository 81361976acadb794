package com.tencent.teg.util;

import android.os.HandlerThread;

final class LooperThread extends HandlerThread {
    public LooperThread(String name) {
        // Priority 10 is Process.THREAD_PRIORITY_BACKGROUND.
        super(name, 10);
    }
}
