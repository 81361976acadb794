/*
 * Tests UtilLog. Each line gets a caller prefix, and pending lines go to an hourly file in the
 * logs cache directory, written by a background writer on flush or once more than 100 are pending.
 * The tests also cover removal of older files, event timing lines and logging from several threads
 * at once. Because writes are asynchronous, checks poll the files through waitForLine for up to
 * ten seconds. setUp logs a marker and waits for it, so lines left by earlier tests are on disk
 * before clearLogFiles empties the directory.
 */
package com.tencent.teg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.teg.cache.CacheManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final long tid = Thread.currentThread().getId();

    @Before
    public void setUp() throws Exception {
        AndroidUtil.context = RuntimeEnvironment.getApplication();
        ConstantUtil.setLogDefaultOpen(1);
        // Registers 100000 total, free and available blocks for the root with the StatFs shadow,
        // so any StatFs query there during writes sees room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        UtilLog.d("j9-setup"); // writes the lines left by earlier tests, then clears them
        UtilLog.flush();
        // Waiting for the marker ensures the writer has finished before the files are cleared.
        waitForLine("j9-setup");
        UtilLog.clearLogFiles();
    }

    @Test
    public void linesCarryCallerPrefixAndFlushAppendsToTheHourFileUntilCleared() throws Exception {
        // The hour is taken before logging; the second reading below covers an hour boundary
        // crossed during the write.
        String hour = DateUtils.getDate(UtilLog.PATTERN_DATETIME_FILENAME);
        // A file named for an old hour, which the batch write is expected to remove.
        File old = new File(logsDir(), "20200101_00_0.log");
        assertTrue(old.createNewFile());
        UtilLog.d("first %s", "j9-a");
        // The expected prefix is the thread id in brackets, then Class.method and a colon.
        String prefix = "[" + tid + "] LoggingTest.linesCarryCallerPrefixAndFlushAppendsToTheHourFileUntilCleared: ";
        // Logcat gets the prefixed line at once, before any flush.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(prefix + "first j9-a")));
        UtilLog.flush();
        File file = waitForLine(prefix + "first j9-a");
        String now = DateUtils.getDate(UtilLog.PATTERN_DATETIME_FILENAME);
        assertTrue(file.getName(), file.getName().equals(hour + "_0.log") || file.getName().equals(now + "_0.log"));
        // Old files are removed alongside the asynchronous write, so the check polls instead of
        // asserting at once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (old.exists() && System.currentTimeMillis() < deadline) { // the batch write removes old files
            Thread.sleep(10);
        }
        assertFalse(old.exists());
        assertTrue(file.exists());
        // Nothing starting with removeOldDebugLogFiles reached the captured log during that
        // removal.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("removeOldDebugLogFiles")));
        UtilLog.w("second, 100% done"); // no args: the text is no format
        UtilLog.flush();
        // Same hour, so the second batch lands in the same file.
        assertEquals(file, waitForLine(prefix + "second, 100% done"));
        assertTrue(read(file).contains("j9-a")); // appended, not replaced
        UtilLog.clearLogFiles();
        // Clearing deletes the current hour's file as well.
        assertFalse(file.exists());
    }

    @Test
    public void eventStepsWithDurationsAndMoreThan100LinesAreWrittenWithoutFlush() throws Exception {
        // A null event starts a new event log; passing it back adds a step to that log.
        UtilLog.UtilEventLog events = UtilLog.addEvent("j9-start", null);
        // The shadow clock gaps make the deltas exact: 30 ms to the step, then 20 to the finish,
        // 50 in all.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        UtilLog.addEvent("j9-step", events);
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        UtilLog.finishEvent("j9-request", events);
        // Nothing flushes here, so the file only appears because the line threshold was crossed.
        for (int i = 1; i <= 97; i++) { // 4 event lines + 97 = 101 lines: the last one flushes
            UtilLog.d("j9-line %d", i);
        }
        String text = read(waitForLine("j9-line 97"));
        String method = "LoggingTest.eventStepsWithDurationsAndMoreThan100LinesAreWrittenWithoutFlush: ";
        // The finish line carries the total, 30 + 20 = 50 ms, padded after the number.
        assertTrue(text, text.contains(method + "(50   ms) j9-request"));
        // Step lines show the delta from the previous step and the thread id padded to two
        // columns.
        assertTrue(text, text.contains(method + "(+0   ) [" + String.format("%2d", tid) + "] j9-start"));
        assertTrue(text, text.contains(method + "(+30  ) [" + String.format("%2d", tid) + "] j9-step"));
        // finishEvent adds a closing done step carrying the last 20 ms gap.
        assertTrue(text, text.contains(method + "(+20  ) [" + String.format("%2d", tid) + "] done"));
        assertTrue(text, text.contains(method + "j9-line 1\n"));
    }

    @Test
    public void linesLoggedFromManyThreadsAreAllWrittenWithTheirDate() throws Exception {
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int n = t;
            threads[t] = new Thread(new Runnable() { // caller "1.run": a batch fits one write
                public void run() {
                    for (int i = 0; i < 1000; i++) {
                        UtilLog.d("j9-m%d-%d", n, i);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        UtilLog.flush();
        // A written line must start with the timestamp (two-digit fields, then milliseconds)
        // before the message.
        Pattern line = Pattern.compile("\\d\\d\\.\\d\\d_\\d\\d:\\d\\d:\\d\\d_\\d{3} .*j9-m\\d-\\d+");
        long deadline = System.currentTimeMillis() + 10_000;
        long count = 0;
        // Recounts all files on each pass until it reaches 4 threads × 1000 lines = 4000, or the
        // deadline passes.
        while (count < 4000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            count = 0;
            for (File f : logsDir().listFiles()) {
                count += read(f).lines().filter(l -> line.matcher(l).matches()).count();
            }
        }
        assertEquals(4000, count);
    }

    private static File logsDir() {
        // The directory the assertions read from, resolved through CacheManager with the same
        // arguments on each call.
        return CacheManager.getFileCacheService(AndroidUtil.context, "logs", 100, 50).getDirectory();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The log file holding that text, once the writer thread has written it. */
    private static File waitForLine(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            File[] files = logsDir().listFiles();
            // A missing directory lists as null and is treated as empty until the writer creates
            // it.
            for (File f : files == null ? new File[0] : files) {
                if (read(f).contains(text)) {
                    return f;
                }
            }
            Thread.sleep(10);
        }
        // Ten seconds without the text means the writer never wrote it.
        throw new AssertionError("no log file holds " + text);
    }
}
