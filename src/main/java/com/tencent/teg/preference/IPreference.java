package com.tencent.teg.preference;

/**
 * Global key/value settings kept across process restarts.
 */
public interface IPreference {
    /**
     * @return the stored value, or null when the key was never put
     */
    String getGlobal(String key);

    /**
     * Replaces any value already stored under key.
     */
    void putGlobal(String key, String value);
}
