/*
 * Provider that builds an empty, short Toast on a Context's application context, or returns null
 * when the context or its application context is null or creation throws.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.widget.Toast;

final class DefaultToastProvider extends Provider<Toast, Context> {
    DefaultToastProvider() {
    }

    private static Toast createToast(Context ctx) {
        if (ctx != null && ctx.getApplicationContext() != null) {
            try {
                // The text is blank here; showNow sets the text, duration and gravity before
                // showing.
                return Toast.makeText(ctx.getApplicationContext(), "", Toast.LENGTH_SHORT);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected final Toast create(Context context) {
        return createToast(context);
    }
}
