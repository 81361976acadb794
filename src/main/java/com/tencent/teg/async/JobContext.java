package com.tencent.teg.async;

/**
 * Handed to a running {@link Job}; the job records the kind of work it does.
 */
public final class JobContext {
    /**
     * volatile, so a mode set on the job's thread is visible to other threads.
     */
    private volatile int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }
}
