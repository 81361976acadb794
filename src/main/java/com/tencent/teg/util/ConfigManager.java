/*
 * Holds typed configuration values in an Android Bundle guarded by a read-write lock. Getters take
 * the shared read lock and putters the exclusive write lock, so reads can overlap while writes run
 * one at a time. Nested configurations are stored as Parcelable entries. When parcelled, the
 * object writes only its Bundle, and CREATOR rebuilds it through the Parcel constructor. saveState
 * copies the Bundle under the read lock, and restoreState replaces the contents from such a copy.
 */
package com.tencent.teg.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConfigManager implements Parcelable {
	private final Bundle mBundle;
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	public ConfigManager() {
		mBundle = new Bundle();
	}

	protected ConfigManager(Parcel source) {
		// The class loader lets a nested ConfigManager be unparcelled.
		Bundle bundle = source.readBundle(ConfigManager.class.getClassLoader());
		// A null Bundle read from the parcel yields an empty config instead of a null field.
		mBundle = bundle != null ? bundle : new Bundle();
	}

	public String getString(String key) {
		mLock.readLock().lock();
		try {
			return mBundle.getString(key);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public String getString(String key, String defaultValue) {
		mLock.readLock().lock();
		try {
			// Bundle.getString(key, default) exists only from API 12, so older releases do the
			// lookup and type check by hand.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
				return mBundle.getString(key, defaultValue);
			} else {
				Object o = mBundle.get(key);
				if (null == o) {
					return defaultValue;
				}

				try {
					// A value of another type gives defaultValue instead of an exception; for
					// example, an Integer stored under key fails this cast and falls through to
					// return defaultValue.
					return (String) o;
				} catch (ClassCastException e) {
				}

				return defaultValue;
			}
		} finally {
			mLock.readLock().unlock();
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		mLock.readLock().lock();
		try {
			// Like the other typed getters, Bundle returns defaultValue when the key is missing or
			// holds another type.
			return mBundle.getBoolean(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public byte getByte(String key, byte defaultValue) {
		mLock.readLock().lock();
		try {
			return mBundle.getByte(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public short getShort(String key, short defaultValue) {
		mLock.readLock().lock();
		try {
			return mBundle.getShort(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public int getInt(String key, int defaultValue) {
		mLock.readLock().lock();
		try {
			return mBundle.getInt(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public long getLong(String key, long defaultValue) {
		mLock.readLock().lock();
		try {
			return mBundle.getLong(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public float getFloat(String key, float defaultValue) {
		mLock.readLock().lock();
		try {
			return mBundle.getFloat(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public double getDouble(String key, double defaultValue) {
		mLock.readLock().lock();
		try {
			return mBundle.getDouble(key, defaultValue);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public ConfigManager getConfig(String key) {
		mLock.readLock().lock();
		try {
			// Returns null when key is absent.
			return mBundle.getParcelable(key);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public void putString(String key, String value) {
		mLock.writeLock().lock();
		try {
			mBundle.putString(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putBoolean(String key, boolean value) {
		mLock.writeLock().lock();
		try {
			mBundle.putBoolean(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putByte(String key, byte value) {
		mLock.writeLock().lock();
		try {
			mBundle.putByte(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putShort(String key, short value) {
		mLock.writeLock().lock();
		try {
			mBundle.putShort(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putInt(String key, int value) {
		mLock.writeLock().lock();
		try {
			mBundle.putInt(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putLong(String key, long value) {
		mLock.writeLock().lock();
		try {
			mBundle.putLong(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putFloat(String key, float value) {
		mLock.writeLock().lock();
		try {
			mBundle.putFloat(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putDouble(String key, double value) {
		mLock.writeLock().lock();
		try {
			mBundle.putDouble(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void putConfig(String key, ConfigManager value) {
		mLock.writeLock().lock();
		try {
			mBundle.putParcelable(key, value);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public Parcelable saveState() {
		mLock.readLock().lock();
		try {
			// The copy constructor makes a new Bundle, so later puts on this config do not show in
			// the saved state; the copy is shallow, so nested ConfigManager entries are shared.
			return new Bundle(mBundle);
		} finally {
			mLock.readLock().unlock();
		}
	}

	public void restoreState(Parcelable savedState) {
		Bundle bundle = (Bundle)savedState;
		// The cast requires a Bundle, such as saveState returns, or null; a null or empty state
		// leaves the current values untouched instead of clearing them.
		if (null == bundle || bundle.isEmpty()) {
			return;
		}

		mLock.writeLock().lock();
		try {
			// Clearing first makes the result an exact replacement, dropping keys absent from
			// savedState.
			mBundle.clear();
			mBundle.putAll(bundle);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the Bundle, which is exactly what the Parcel constructor reads back.
		mBundle.writeToParcel(dest, flags);
	}

	public static final Creator<ConfigManager> CREATOR = new Creator<ConfigManager>() {
		@Override
		public ConfigManager createFromParcel(Parcel source) {
			return new ConfigManager(source);
		}

		@Override
		public ConfigManager[] newArray(int size) {
			return new ConfigManager[size];
		}
	};
}
