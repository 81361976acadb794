/*
 * Shows short text messages as toasts from any thread. show and showResource both go through
 * showInternal, which drops empty text and activity contexts that are finishing, have no window or
 * are hidden. It then calls showNow directly on the main thread, or posts a DelayedToast to run
 * there. showNow takes a Toast from the provider, sets its text, duration and gravity, and ignores
 * any failure.
 */
package com.tencent.teg.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public enum ToastUtils {
    INSTANCE;

    private static final Provider<Toast, Context> toastProvider = new DefaultToastProvider();

    private ToastUtils() {
    }

    /**
     * Shows the text for Toast.LENGTH_SHORT; showResource uses LENGTH_LONG.
     */
    public static void show(Context ctx, CharSequence text) {
        showInternal(ctx, text, Toast.LENGTH_SHORT);
    }

    public static void showResource(Context context, int resId) {
        // resId 0 becomes null text, which showInternal ignores, so resource 0 is never looked up.
        showInternal(context, resId == 0 ? null : context.getString(resId), Toast.LENGTH_LONG);
    }

    private static void showInternal(final Context ctx, final CharSequence text, final int duration) {
        if (text != null && text.length() != 0) {
            boolean valid = true;
            // An activity context only shows the toast while it is alive and its window is visible
            if (ctx != null && ctx != ctx.getApplicationContext() && ctx instanceof Activity) {
                Activity act = (Activity)ctx;

                if (act.isFinishing()) {
                    return;
                }

                Window window = act.getWindow();
                if (window == null) {
                    return;
                }

                View view = window.getDecorView();
                valid = view != null && view.getVisibility() == View.VISIBLE;
            }

            if (valid) {
                // The toast is always shown on the application context, even when an activity
                // passed the checks.
                Context appContext = ctx.getApplicationContext();
                if (ThreadUtils.isMainThread()) {
                    // The same gravity DelayedToast uses.
                    showNow(appContext, text, duration, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                } else {
                    ThreadUtils.runOnMainThread(new DelayedToast(appContext, text, duration));
                }

            }
        }
    }

    static void showNow(Context ctx, CharSequence text, int duration, int gravity) {
        Toast toast = toastProvider.get(ctx);
        if (toast != null) {
            try {
                toast.setText(text);
                toast.setDuration(duration);
                // Only the gravity changes; the toast's current x and y offsets are kept.
                toast.setGravity(gravity, toast.getXOffset(), toast.getYOffset());
                toast.show();
            } catch (Throwable ignored) {
                ;
            }

        }
    }
}
