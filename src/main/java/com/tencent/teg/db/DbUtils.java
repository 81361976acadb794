package com.tencent.teg.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per DbConfig; nothing calls members on it yet.
 */
public class DbUtils {
    private static final Map<DbConfig, DbUtils> instances = new ConcurrentHashMap<>();

    private DbUtils() {
    }

    /**
     * Throws NullPointerException for a null config.
     */
    public static DbUtils get(DbConfig config) {
        // Locked so that two threads asking with the same config get one shared instance. DbConfig
        // does not override equals, so each config object gets its own instance.
        synchronized (instances) {
            DbUtils utils = instances.get(config);
            if (utils == null) {
                utils = new DbUtils();
                instances.put(config, utils);
            }
            return utils;
        }
    }
}
