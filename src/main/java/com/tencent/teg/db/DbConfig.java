package com.tencent.teg.db;

/**
 * Database settings handed to AndroidUtil.getDbUtils; it has none yet.
 */
public class DbConfig {
}
