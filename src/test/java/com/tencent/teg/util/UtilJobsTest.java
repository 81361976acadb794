/*
 * Tests small utilities reached through AndroidUtil and its helpers: MD5 hex digests, global
 * preferences, toasts, exact alarms, partial wake locks, ConfigManager parceling and state
 * restore, and named async tasks. setUp points AndroidUtil.context at the fresh Robolectric
 * application. Some helpers keep process-wide statics that outlive an application, so one test
 * reads a static field by reflection, and the async test removes its task by name at the end.
 */
package com.tencent.teg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import com.tencent.teg.async.AsyncTaskImpl;
import com.tencent.teg.preference.PreferenceStore;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidUtil.context = app;
    }

    @Test
    public void md5DigestIsLowercaseHex() throws Exception {
        // "abc" is the standard MD5 test vector; its digest appears as 32 lowercase hex
        // characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AndroidUtil.getMD5().digest("abc"));
    }

    @Test
    public void preferencesKeepGlobalValuesForTheApp() throws Exception {
        AndroidUtil.getPreferenceManager(app).putGlobal("utiljobs_key", "v1");
        assertEquals("v1", AndroidUtil.getPreferenceManager(app).getGlobal("utiljobs_key"));
        // A value written through AndroidUtil's manager reads back through PreferenceStore, so
        // both see the same global storage.
        assertEquals("v1", PreferenceStore.get(app).getGlobal("utiljobs_key"));
        // A key never written reads as null, not as an empty string.
        assertNull(AndroidUtil.getPreferenceManager(app).getGlobal("utiljobs_missing"));
    }

    @Test
    public void toastShowsFromMainAndWorkerThreadButNotEmptyText() throws Exception {
        // Empty text shows no toast at all.
        ToastUtils.show(app, "");
        assertEquals(0, ShadowToast.shownToastCount());

        ToastUtils.show(app, "from main");
        assertEquals("from main", ShadowToast.getTextOfLatestToast());

        Thread worker = new Thread(() -> ToastUtils.show(app, "from worker"));
        worker.start();
        // The join is capped so a stuck worker cannot hang the test.
        worker.join(10_000);
        // Idling the main looper runs anything the worker posted there before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmIsScheduledAndWakeLockHeldUntilStopped() throws Exception {
        PendingIntent op = PendingIntent.getBroadcast(app, 0, new Intent("utiljobs.alarm"),
                PendingIntent.FLAG_IMMUTABLE);
        // Schedules an exact wake-up alarm at elapsed time 12345 ms through the wrapper.
        UalarmManager.getAlarmManager(app).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 12345L, op);
        // The wrapper keeps the first AlarmManager of the process (an earlier test's app).
        Field f = UalarmManager.class.getDeclaredField("alarmManager");
        f.setAccessible(true);
        // The field is static, so it is read with a null receiver; that manager's shadow holds the
        // alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) f.get(null)).getNextScheduledAlarm();
        assertEquals(12345L, alarm.getTriggerAtMs());
        // The wrapper passes on the caller's PendingIntent itself.
        assertSame(op, alarm.operation);

        WakeLockManager.getWakeCpu(app, "utiljobs_lock");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("utiljobs_lock", shadowOf(lock).getTag());
        // The flags are read by reflection; masking with WAKE_LOCK_LEVEL_MASK keeps only the level
        // bits, so other flags do not affect the match.
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
        // Stopping by the same tag releases the lock that getWakeCpu acquired.
        WakeLockManager.stopWakeCpu("utiljobs_lock");
        assertFalse(lock.isHeld());
    }

    @Test
    public void configSurvivesParcelAndSaveRestore() {
        // A null parcel yields an empty config; passing a parcel builds one from its contents.
        ConfigManager config = AndroidUtil.getConfigManager(null);
        config.putString("s", "text");
        config.putInt("i", 7);
        config.putBoolean("b", true);

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinding is needed, otherwise reading would start at the end of the written data.
        parcel.setDataPosition(0);
        ConfigManager copy = AndroidUtil.getConfigManager(parcel);
        // The copy's getters still work after recycling, so it no longer reads from the parcel.
        parcel.recycle();
        assertEquals("text", copy.getString("s"));
        assertEquals(7, copy.getInt("i", 0));
        assertTrue(copy.getBoolean("b", false));

        Parcelable state = copy.saveState();
        copy.putString("s", "changed");
        copy.putInt("extra", 1);
        // Restoring replaces every value: the changed string reverts, and the key added after the
        // save is gone, so its default 0 comes back.
        copy.restoreState(state);
        assertEquals("text", copy.getString("s"));
        assertEquals(0, copy.getInt("extra", 0));
    }

    @Test
    public void asyncTaskRunsInBackgroundThenPostsOnMainAndIsKeptByName() throws Exception {
        AtomicReference<Thread> background = new AtomicReference<>();
        AtomicReference<Thread> post = new AtomicReference<>();
        AsyncTaskImpl.AsyncTaskImplMethod method = new AsyncTaskImpl.AsyncTaskImplMethod() {
            public Boolean doInBackground(Object... obj) {
                background.set(Thread.currentThread());
                return true;
            }
            public void onPreExecute() {}
            public void onPostExecute(Boolean result) {
                // The post thread is recorded only when doInBackground returned true.
                if (result) {
                    post.set(Thread.currentThread());
                }
            }
            public void onProgressUpdate(Integer... values) {}
            public void onCancelled(Boolean result) {}
            public void onCancelled() {}
        };
        AsyncTaskImpl task = AndroidUtil.getAsyncTaskImpl("utiljobs_task", method);
        // A second lookup by name returns the stored task even with a null method, so the name
        // alone picks the instance.
        assertSame(task, AndroidUtil.getAsyncTaskImpl("utiljobs_task", null));
        task.execute();
        long deadline = System.currentTimeMillis() + 10_000;
        // onPostExecute is posted to the main looper, so the loop idles it until the callback has
        // run or ten seconds pass.
        while (post.get() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), post.get());
        assertNotSame(Looper.getMainLooper().getThread(), background.get());
        // Removing the task frees the name, so later lookups create a new task.
        AndroidUtil.removeAsyncTaskImpl("utiljobs_task");
    }
}
