package com.tencent.teg.util;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.tencent.teg.cache.CacheManager;
import com.tencent.teg.cache.file.FileCacheService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log utility for Android. Messages are prefixed with the calling thread and method, written to logcat and cached
 * for writing to log files. VERBOSE, DEBUG and WARN logs are only written when logging is switched on. Also
 * addEvent() and finishEvent() for performance logging.
 */
public class UtilLog {

    /**
     * Default Log Tag name
     */
    public static String TAG = "TEG";

    /**
     * Date Pattern in Log
     */
    private static final String DATE_PATTERN = "MM.dd_HH:mm:ss_SSS";

    /**
     * {@link SimpleDateFormat}
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);

    /**
     * Space
     */
    private static final String SPACE = " ";

    /**
     * Change the LogTag
     */
    public static void setTag(String tag) {
        d("Changing log tag to %s", tag);
        UtilLog.TAG = tag;
    }

    /**
     * Get Log Tag name
     */
    public static String getTag() {
        return TAG;
    }

    public static void v(String format, Object... args) {
        if (ConstantUtil.INSTANTCE.isLogOpen()) {
            String msg = buildMessage(format, args);
            android.util.Log.v(TAG, msg);

            log2File(TAG, msg, null);
        }
    }

    public static void d(String format, Object... args) {
        if (ConstantUtil.INSTANTCE.isLogOpen()) {
            String msg = buildMessage(format, args);
            android.util.Log.d(TAG, msg);
            log2File(TAG, msg, null);
        }
    }

    public static void w(String format, Object... args) {
        if (ConstantUtil.INSTANTCE.isLogOpen()) {
            String msg = buildMessage(format, args);
            android.util.Log.w(TAG, msg);
            log2File(TAG, msg, null);

        }

    }

    public static void e(String format, Object... args) {
        String msg = buildMessage(format, args);
        android.util.Log.e(TAG, msg);
        log2File(TAG, msg, null);
    }

    public static void e(Throwable tr, String format, Object... args) {
        String msg = buildMessage(format, args);
        android.util.Log.e(TAG, msg);
        log2File(TAG, msg, tr);
    }

    public static void wtf(String format, Object... args) {
        String msg = buildMessage(format, args);
        android.util.Log.wtf(TAG, msg);
        log2File(TAG, msg, null);
    }

    public static void wtf(Throwable tr, String format, Object... args) {
        String msg = buildMessage(format, args);
        android.util.Log.wtf(TAG, msg);
        log2File(TAG, msg, tr);
    }

    /**
     * Method Formatting message
     */
    private static String buildMessage(String format, Object... args) {

        // An empty or null format yields an empty string, so the log line then has no thread or
        // caller prefix.
        if (StringUtil.isEmpty(format)) {
            return "";
        }

        // With no args the format text is kept unchanged, so '%' signs in it are not parsed.
        // With any args given, a stray '%' in the text throws from String.format.
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        // A new Throwable is created here, so frame 0 is this method and frame 1 is the UtilLog
        // level method. Frames from UtilLog, including nested classes such as UtilEventLog, and
        // from ProxyInvocationHandler are skipped, so the tag names the first outside caller, for
        // example "MyActivity.onCreate".
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

        String caller = "<unknown>";
        // Walk up the stack looking for the first caller outside of
        // UtilLog.
        // It will be at least two frames up, so start there.
        for (int i = 2; i < trace.length; i++) {
            if (trace[i].getClassName().contains(UtilLog.class.getName()) || trace[i].getClassName().contains(ProxyInvocationHandler.class.getName())) {
                continue;
            }
            String callingClass = trace[i].getClassName();
            callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
            // Only the text after the last '.' and then after the last '$' is kept, so
            // "a.b.Outer$Inner" becomes "Inner".
            callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

            caller = callingClass + "." + trace[i].getMethodName();
            break;
        }
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, msg);
    }

    /**
     * Time-stamping event log.
     *
     */
    public static class UtilEventLog {
        private static class Event {
            public final String name;
            public final long thread;
            public final long time;

            public Event(String name, long thread, long time) {
                this.name = name;
                this.thread = thread;
                this.time = time;
            }
        }

        private final List<Event> events = new ArrayList<Event>();
        private volatile boolean finished = false;

        public boolean isFinished() {
            return finished;
        }

        /**
         * Logs an event.
         *
         * @param name Name of the event to record.
         * @param threadId the event thread .
         */
        public synchronized void add(String name, long threadId) {
            // Once finish() has run, later adds discard the stored events instead of recording
            // them.
            if (finished) {
                events.clear();
                return;
            }
            events.add(new Event(name, threadId, SystemClock.elapsedRealtime()));
        }

        /**
         * End a recorded event log.
         *
         * @param header Log header name.
         */
        @SuppressWarnings("boxing")
        public synchronized void finish(String header) {
            // Finished is set before the duration check, so a log that was too short to print
            // still counts as finished and is not printed again by finalize().
            finished = true;
            long duration = getTotalDuration();
            // Logs whose first to last span is at most Constants.LOG_MIN_EVENT_DURATION_MS are
            // dropped. With no events the span is 0, so events.get(0) below is reached only when
            // there are events.
            if (duration <= Constants.LOG_MIN_EVENT_DURATION_MS) {
                return;
            }

            long prevTime = events.get(0).time;
            StringBuilder sb = new StringBuilder(100);
            sb.append(buildMessage("(%-4d ms) %s", duration, header)).append("\r\n");
            for (Event event : events) {
                long thisTime = event.time;
                // Each line shows the ms elapsed since the previous event. For times 100, 130 and
                // 180 the lines show +0, +30 and +50.
                sb.append(buildMessage("(+%-4d) [%2d] %s", (thisTime - prevTime), event.thread, event.name)).append("\r\n");
                prevTime = thisTime;
            }
            String msg = sb.toString();
            android.util.Log.d(TAG, msg);

            log2File(TAG, msg, null);
            // Clear the event nodes..
            events.clear();
        }

        @Override
        protected void finalize() throws Throwable {
            // A log that was never finished is flushed when it is garbage collected, and an error
            // is recorded for it.
            if (!finished) {
                finish("Request on the loose");
                e("Event log finalized without finish() - uncaught exit point for request");
            }
        }

        private long getTotalDuration() {
            if (events.size() == 0) {
                return 0;
            }
            long first = events.get(0).time;
            long last = events.get(events.size() - 1).time;
            return last - first;
        }
    }

    /**
     * Record events to log.
     *
     * @param tag Event label(name).
     * @param eventLog UtilEventLog instance.
     * @return The log instance object.
     */
    public static UtilEventLog addEvent(String tag, UtilEventLog eventLog) {
        if (ConstantUtil.INSTANTCE.isLogOpen()) {
            // With logging off, no log is created, so the returned value can be null. Callers pass
            // it back to finishEvent, which accepts null.
            eventLog = eventLog == null ? new UtilEventLog() : eventLog;
            eventLog.add(tag, Thread.currentThread().getId());
        }
        return eventLog;
    }

    /**
     * Finish event log.
     *
     * @param msg Message to write log.
     * @param eventLog UtilEventLog instance.
     */
    public static void finishEvent(String msg, UtilEventLog eventLog) {
        if (eventLog != null && ConstantUtil.INSTANTCE.isLogOpen()) {
            // A final "done" event is added so the total duration runs up to the moment of
            // finishing.
            eventLog.add("done", Thread.currentThread().getId());
            eventLog.finish(msg);
        }
    }

    private static volatile boolean isFlushing = false;

    /**
     * Logs are handed off by swapping in a fresh list, so the list being saved is no longer shared
     * with logToFile. The swap and logToFile hold the class lock, so no line is added to a list
     * being handed off.
     */
    public static synchronized void flush() {
        if (!isFlushing) {
            isFlushing = true;
            ArrayList<String> tobeSavedLogs = mCachedLog;
            mCachedLog = new ArrayList<String>();

            saveLogs(tobeSavedLogs);
            isFlushing = false;

        }
    }

    /**
     * 将日志按行加上时间和标签后放入日志缓存
     */
    public static void log2File(String tag, String msg, Throwable t) {
        // A null or blank tag falls back to the current TAG. The tag is bracketed and padded to a
        // width of 24 so every message line lines up after the date prefix.
        if (tag == null || tag.trim().equals(""))
            tag = TAG;

        // SimpleDateFormat is not thread-safe: the shared one is used by one thread at a time.
        final String datePrefix;
        synchronized (format) {
            datePrefix = format.format(new Date());
        }

        StringReader reader = new StringReader(msg);
        BufferedReader br = new BufferedReader(reader, 256);

        String line = null;
        tag = "[" + tag + "]";
        tag = StringUtil.fixedLengthString(tag, 24);
        try {
            // Each line of a multi-line message gets its own date and tag prefix. A stack trace
            // gets only the date, once, before the whole trace text.
            while ((line = br.readLine()) != null) {
                line = datePrefix + SPACE + tag + SPACE + line;
                logToFile(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception e) {
                android.util.Log.e(TAG, "close file stream error", e);
            }
        }

        if (t != null) {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                t.printStackTrace(pw);
                msg = sw.toString();
                msg = datePrefix + SPACE + msg;
                logToFile(msg);
            } finally {
                try {
                    if (pw != null) pw.close();
                    if (sw != null) sw.close();
                } catch (Exception e) {
                    android.util.Log.e(TAG, "close file stream error", e);
                }
            }
        }

    }

    private static ArrayList<String> mCachedLog = new ArrayList<String>();

    /**
     * Once the cache holds more than 100 lines it is flushed, so about 101 lines are written per
     * file batch.
     */
    private static synchronized void logToFile(String msg) {
        mCachedLog.add(msg);

        if (mCachedLog.size() > 100) {
            flush();
        }
    }

    /** 日志文件的名称格式 */
    public static String PATTERN_DATETIME_FILENAME = "yyyyMMdd_HH";

    /**
     * 保存日志到日志文件
     *
     * @param tobeSavedLogs
     */
    private static void saveLogs(ArrayList<String> tobeSavedLogs) {

        try {

            // logThread 日志写入线程
            Thread logThread = new Thread() {
                @Override
                public void run() {
                    BufferedWriter buf = null;

                    try {
                        FileCacheService fileCacheService = CacheManager.getFileCacheService(AndroidUtil.context,
                                "logs", 100, 50);
                        File file = null;
                        // The first file of the current hour that is 102400 bytes or smaller is
                        // used, trying suffixes _0 through _29. If all 30 are larger, the last one
                        // found (_29) is still appended to.
                        for (int i = 0; i < 30; i++) {
                            String fileName = DateUtils.getDate(PATTERN_DATETIME_FILENAME) + "_" + i + ".log";
                            file = fileCacheService.getFile(fileName, true);
                            if (file.length() > 102400) {
                                continue;
                            }
                            break;
                        }
                        android.util.Log.v(TAG, "Write log file: " + file.getName());

                        buf = new BufferedWriter(new FileWriter(file, true));
                        for (String line : tobeSavedLogs) {
                            buf.write(line + "\n");

                        }

                    } catch (Exception e) {
                        android.util.Log.e(TAG, "write logs to file error", e);

                    } finally {

                        try {
                            if (buf != null) {
                                buf.flush();
                                buf.close();
                            }
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "close file stream error", e);
                        }

                    }
                    // The saved batch is cleared on the writer thread whether or not the write
                    // succeeded, so lines that failed to write are dropped.
                    tobeSavedLogs.clear();
                    removeOldDebugLogFiles();

                }
            };
            logThread.setPriority(Thread.MAX_PRIORITY);
            logThread.start();
        } catch (Exception e) {
            android.util.Log.e(TAG, "savelog error", e);
        }

    }

    private static void removeOldDebugLogFiles() {
        try {
            String fileNamePre = getFileNamePre();
            if (fileNamePre == null) {
                return;
            }
            File dir = new File(fileNamePre);
            if (!dir.exists()) {
                return;
            }
            // The date is read from the start of the file name, as saveLogs writes it in
            // PATTERN_DATETIME_FILENAME. A file whose name is shorter or laid out differently
            // throws, is logged and is skipped.
            int begin = fileNamePre.length() + 1;
            int end = begin + PATTERN_DATETIME_FILENAME.length();
            for (File file : dir.listFiles()) {
                try {
                    if (file.isFile()) {
                        String filename = file.getAbsolutePath();
                        String dateInFilename = filename.substring(begin, end);
                        Date old = DateUtils.parseDateInFilename(dateInFilename);
                        // Only files whose name date is 7 or more days old, as judged by
                        // DateUtils.isDaysAgo, are deleted.
                        if (DateUtils.isDaysAgo(old, 7)) {
                            android.util.Log.d(TAG, "delete logs file " + filename);
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "removeOldDebugLogFiles" + e);
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "removeOldDebugLogFiles error", e);
        }
    }

    public static void clearLogFiles() {
        try {
            String fileNamePre = getFileNamePre();
            if (fileNamePre == null) {
                return;
            }
            File dir = new File(fileNamePre);
            if (!dir.exists()) {
                return;
            }
            for (File file : dir.listFiles()) {
                try {
                    if (file.isFile()) {
                        android.util.Log.d(TAG, "delete logs file " + file.getAbsolutePath());
                        file.delete();
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "clearLogFiles error", e);
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "removeOldDebugLogFiles", e);
        }
    }

    /**
     * 日志文件服务当前存储区的目录（saveLogs 写入的位置）
     *
     * @return 日志目录路径，获取失败时为null
     */
    private static String getFileNamePre() {
        try {
            return CacheManager.getFileCacheService(AndroidUtil.context, "logs", 100, 50).getDirectory().getAbsolutePath();
        } catch (Throwable t) {
            e(t, "TLogger ->getFileNamePre");
        }
        return null;
    }

}
