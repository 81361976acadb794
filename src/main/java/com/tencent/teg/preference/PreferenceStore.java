package com.tencent.teg.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.teg.util.Constants;

/**
 * IPreference over the app's SharedPreferences named Constants.SP_NAME, one store per
 * application context (in an app: one per process).
 */
public class PreferenceStore implements IPreference {
    private static PreferenceStore instance;
    private final Context app;
    private final SharedPreferences sp;

    private PreferenceStore(Context app) {
        this.app = app;
        sp = app.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Throws NullPointerException for a null context.
     */
    public static synchronized PreferenceStore get(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity. A different application context replaces the single
        // instance.
        if (instance == null || instance.app != app) {
            instance = new PreferenceStore(app);
        }
        return instance;
    }

    @Override
    public String getGlobal(String key) {
        return sp.getString(key, null);
    }

    @Override
    public void putGlobal(String key, String value) {
        // commit() writes synchronously before returning. Its boolean result is not checked. A
        // null value removes the key.
        sp.edit().putString(key, value).commit();
    }
}
