/*
 * Tests the file cache service and the controller that trims cache services when storage runs low.
 * Each test puts the application into AndroidUtil.context and registers file-system stats for "/".
 * The first two tests check that files live under the app cache directory in a folder named after
 * the service, that use order decides which file is deleted, and that files already on disk are
 * counted at start-up. The last test holds its cleanup supplier on a latch, so it can check that a
 * cleanup is started only on every third low-space check and that no second one starts while the
 * first runs.
 */
package com.tencent.teg.cache.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.teg.cache.CacheManager;
import com.tencent.teg.util.AndroidUtil;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AndroidUtil.context = ctx;
        // A large free block count for "/" keeps storage from looking low, unless a test registers
        // smaller stats later.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    @Test
    public void serviceKeepsFilesByNameAndDeletesLeastRecentlyUsedPastCapacity() {
        // This service holds 100 files: "a", "b" and f0 to f97 make exactly 100, so f98 is the
        // 101st.
        CacheService service = CacheManager.getCacheService(ctx, "j8-files");
        File a = service.getFile("a", true);
        File b = service.getFile("b", true);
        assertEquals(new File(new File(ctx.getCacheDir(), "j8-files"), "a"), a);
        assertTrue(a.exists() && b.exists());
        // Reading "a" again with create false marks it as used, which leaves "b" as the least
        // recently used entry.
        assertEquals(a, service.getFile("a", false)); // same file, and "a" is now the newer one
        for (int i = 0; i < 98; i++) {
            service.getFile("f" + i, true);
        }
        assertTrue(a.exists() && b.exists());
        // "b" goes rather than "a" because "a" was read after "b" was created.
        service.getFile("f98", true); // the 101st name: "b" goes
        assertFalse(b.exists());
        assertTrue(a.exists());
        // getSize(false) counts files, so it is back at capacity after the eviction.
        assertEquals(100, service.getSize(false));
    }

    @Test
    public void startUpScanTakesExistingFilesOldestFirst() throws Exception {
        File dir = new File(ctx.getCacheDir(), "j8-scan");
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 5; i++) { // s0 newest ... s4 oldest
            File f = new File(dir, "s" + i);
            // Each file is 10 s older than the one before it, so modification time gives the order
            // s0, s1, ..., s4 from newest to oldest.
            assertTrue(f.createNewFile() && f.setLastModified(1_000_000_000L - i * 10_000L));
        }
        // A capacity of 3 over five files already on disk keeps the three newest and deletes s3
        // and s4 from the folder.
        CacheService service = new CacheService(ctx, "j8-scan", 3, 3);
        assertEquals(3, service.getSize(false));
        assertEquals(Arrays.asList("s0", "s1", "s2"), sorted(dir.list()));
    }

    @Test
    public void thirdLowCheckTrimsEveryServiceOnceAtATime() {
        CacheService sparse = filled("j8-sparse", 100, 10); // 10/100 < 0.12: keeps 5%
        CacheService full = filled("j8-full", 20, 20); // 20/20: keeps 10%
        ShadowStatFs.registerStats("/", 1000, 100, 100); // 400 KB free, below 10 MB
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        // The supplier counts its runs and then waits on the gate, so the test can see whether a
        // second cleanup starts while the first is still held.
        CacheController controller = new CacheController(ctx, () -> {
            runs.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return Arrays.asList(sparse, full);
        });
        // Each round makes four calls: the first three return true without checking space, and the
        // fourth checks, finds space low and returns false. No cleanup has run before the third
        // round's check.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 3; i++) {
                assertTrue(controller.shouldClear(CacheMode.INTERNAL)); // no check
            }
            assertEquals(0, runs.get());
            assertFalse(controller.shouldClear(CacheMode.INTERNAL)); // low check
        }
        waitFor(() -> runs.get() == 1); // the third low check submitted the cleanup
        // Twelve calls make three more checks, but the count of runs must stay at 1 because the
        // first cleanup is still blocked on the gate.
        for (int i = 0; i < 12; i++) { // another third low check while it runs
            controller.shouldClear(CacheMode.INTERNAL);
        }
        gate.countDown();
        // The sparse service keeps 5% of 100, which is 5 files; the full one keeps 10% of 20,
        // which is 2 files.
        waitFor(() -> sparse.getSize(false) == 5 && full.getSize(false) == 2);
        assertEquals(1, runs.get());
        // Trimming deletes the files on disk, not just the entries held in memory.
        assertEquals(5, new File(ctx.getCacheDir(), "j8-sparse").list().length);
        // The cleanup ends on another thread, so the calls are repeated until a check made after
        // it finished starts a second run.
        waitFor(() -> { // once it is done, a third low check starts another
            for (int i = 0; i < 12; i++) {
                controller.shouldClear(CacheMode.INTERNAL);
            }
            return runs.get() >= 2;
        });
    }

    private CacheService filled(String name, int capacity, int files) {
        CacheService service = new CacheService(ctx, name, capacity, capacity);
        for (int i = 0; i < files; i++) {
            service.getFile("f" + i, true);
        }
        return service;
    }

    private static java.util.List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Polls every 5 ms for up to 10 s; unlike the network tests, it never runs the main looper.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
