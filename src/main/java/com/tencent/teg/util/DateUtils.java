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

    /**
     * The current time in the given SimpleDateFormat pattern.
     */
    public static String getDate(String pattern) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // digits and names independent of the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Parses the date of a log file name, written as {@link UtilLog#PATTERN_DATETIME_FILENAME}.
     */
    public static Date parseDateInFilename(String text) throws ParseException {
        return new SimpleDateFormat(UtilLog.PATTERN_DATETIME_FILENAME, Locale.US).parse(text);
    }

    /**
     * True when date lies at least the given number of days (of 24 hours) before now.
     */
    public static boolean isDaysAgo(Date date, int days) {
        // 24L makes the product a long: 30 days is 2,592,000,000 ms, which would overflow int. A
        // date in the future gives a negative difference.
        return System.currentTimeMillis() - date.getTime() >= days * 24L * 60 * 60 * 1000;
    }
}
