/*
 * Keeps one partial wake lock per name in a shared map, so the CPU stays awake until that name is
 * stopped; getWakeCpu swaps in a fresh acquired lock, and stopWakeCpu releases it.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 唤醒锁管理类
 */
public enum WakeLockManager {
	/**当前单例*/
	INSTANTCE;

	/**当前需要所得map集合*/
	private static Map<String, PowerManager.WakeLock> mWakelockMap = new ConcurrentHashMap<String, PowerManager.WakeLock>();

	private WakeLockManager() {
	}

	/**
	 * 根据MAP设置唤醒锁
	 * 
	 * @param context
	 * @param lockName
	 *            锁名
	 */
	public static synchronized void getWakeCpu(Context context, String lockName) {
		if (context == null) {
			return;
		}
		try {
			// Releasing first stops a repeated call with the same name from leaving the earlier
			// lock held and unreferenced.
			stopWakeCpu(lockName);
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mWakelockMap.put(lockName, pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, lockName));
			if (!mWakelockMap.get(lockName).isHeld()) {
				mWakelockMap.get(lockName).acquire();
			}
			UtilLog.d("get wakeLock");
		} catch (Throwable t) {
		}
	}
	
	/**
	 * 停止唤醒锁
	 * @param lockName 锁名
	 */
	public static synchronized void stopWakeCpu(String lockName) {
		try {
			// Released locks stay in the map; any Throwable is silently swallowed.
			if (mWakelockMap.get(lockName) != null
					&& mWakelockMap.get(lockName).isHeld()) {
				mWakelockMap.get(lockName).release();
				UtilLog.d("stop wakeLock");
			}
		} catch (Throwable t) {
		}
	}
}
