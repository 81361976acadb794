/*
 * Singleton wrapper around the system AlarmManager. getAlarmManager looks up the service from the
 * first non-null context and always returns the same instance. Until that lookup succeeds, every
 * set method does nothing.
 */
package com.tencent.teg.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class UalarmManager {
    private static UalarmManager instance = new UalarmManager();
    private static AlarmManager alarmManager = null;

    private UalarmManager() {
    }

    /**
     * Synchronized so that concurrent first calls look up the service once; the unlocked null
     * check in getAlarmManager only skips the call once the service is known.
     */
    private static synchronized void initAlarmManager(Context context) {
        if (alarmManager == null && context != null) {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }

    }

    public static UalarmManager getAlarmManager(Context context) {
        if (alarmManager == null) {
            initAlarmManager(context);
        }

        return instance;
    }

    public void setRepeating(long firstTime, long period, PendingIntent operation) {
        if (alarmManager != null) {
            // firstTime is measured against elapsed
            // time since boot, not wall-clock time.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, period, operation);
        }

    }

    public void setExact(int type, long triggerAtMillis, PendingIntent operation) {
        if (alarmManager != null) {
            // On API 19+, set() may be batched and delivered
            // late, so setExact is used there to keep the exact trigger time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(type, triggerAtMillis, operation);
            } else {
                alarmManager.set(type, triggerAtMillis, operation);
            }
        }

    }

    /**
     * Unlike setExact, this uses set on every API level, so on API 19 and later the alarm may be
     * batched and delivered late.
     */
    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        if (alarmManager != null) {
            alarmManager.set(type, triggerAtMillis, operation);
        }

    }
}
