/*
 * Runnable that carries a context, text and duration to the main thread, where run shows them
 * through ToastUtils.showNow at bottom-centre gravity.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.view.Gravity;

final class DelayedToast implements Runnable {
    private final CharSequence message;
    private final int duration;
    private final Context context;
    private final int gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

    DelayedToast(Context context, CharSequence message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void run() {
        ToastUtils.showNow(this.context, this.message, this.duration, this.gravity);
    }
}
