package com.tencent.teg.intent;

import android.content.Context;
import android.content.Intent;

/**
 * Interface for handling Intent.
 */
public interface IntentHandler {

    /**
     * Called when an intent arrives.
     *
     * @param context The current context.
     * @param intent The intent to handle.
     * @return True if the intent has been handled, false otherwise.
     */
    boolean handle(Context context, Intent intent);

}
