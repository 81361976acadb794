package com.tencent.teg.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers.
 */
public enum DateUtils {
    INSTANCE;

    /** The date pattern of dated file names. */
    private static final String FILENAME_PATTERN = "yyyy-MM-dd_HH-mm-ss.SSS";

    /**
     * The current time in the given SimpleDateFormat pattern.
     */
    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Parses a date written as {@code yyyy-MM-dd_HH-mm-ss.SSS}.
     */
    public static Date parseDateInFilename(String text) throws ParseException {
        return new SimpleDateFormat(FILENAME_PATTERN, Locale.US).parse(text);
    }

    /**
     * True when date lies at least the given number of days (of 24 hours) before now.
     */
    public static boolean isDaysAgo(Date date, int days) {
        return System.currentTimeMillis() - date.getTime() >= days * 24L * 60 * 60 * 1000;
    }
}
