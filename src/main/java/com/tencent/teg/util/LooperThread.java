/*
 * HandlerThread whose looper runs at Android's background thread priority.
 */
package com.tencent.teg.util;

import android.os.HandlerThread;
import android.os.Process;

final class LooperThread extends HandlerThread {
    public LooperThread(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
    }
}
