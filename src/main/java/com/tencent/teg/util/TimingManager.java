package com.tencent.teg.util;

/**
 * Named timing holder kept by AndroidUtil.getTimingManager(name); nothing calls members on it.
 */
public class TimingManager {
    /**
     * Set once in the constructor; the class holds no other state.
     */
    public final String name;

    public TimingManager(String name) {
        this.name = name;
    }
}
