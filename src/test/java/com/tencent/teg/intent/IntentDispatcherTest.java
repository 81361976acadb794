/*
 * Tests the IntentDispatcher from AndroidUtil in single-handler and multi-handler mode. The
 * handlers are registered with a filter for ACTION and the http scheme, and each records its name
 * in calls, so the list shows which handlers ran and in what order. dispatch returns true when a
 * handler matched. The test also covers unregistering, intents that fail the filter on category or
 * scheme, and an intent that asks for resolution logging.
 */
package com.tencent.teg.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentDispatcherTest {
    private static final String ACTION = "teg.test.DISPATCH";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    private IntentHandler handler(String name) {
        // Appending the name shows both whether the handler ran and its position in dispatch
        // order.
        return (ctx, intent) -> calls.add(name);
    }

    private IntentFilter filter() {
        IntentFilter f = new IntentFilter(ACTION);
        // Because the filter names a data scheme, only intents that carry a URI with the http
        // scheme match it.
        f.addDataScheme("http");
        return f;
    }

    private Intent intent() {
        return new Intent(ACTION, Uri.parse("http://example.invalid/x"));
    }

    @Test
    public void dispatchesToFirstOrAllMatchingHandlers() throws Exception {
        AndroidUtil.context = app;
        // With false only the first registered handler runs; with true every matching handler runs
        // in registration order.
        for (boolean multi : new boolean[] {false, true}) {
            calls.clear();
            IntentDispatcher dispatcher = AndroidUtil.getIntentDispatcher(multi);
            IntentHandler a = handler("a");
            dispatcher.registerHandler(filter(), a);
            dispatcher.registerHandler(filter(), handler("b"));
            assertTrue(dispatcher.dispatch(app, intent()));
            assertEquals(multi ? List.of("a", "b") : List.of("a"), calls);

            calls.clear();
            // Once "a" is removed, "b" is the only match in either mode.
            dispatcher.unregisterHandler(a);
            assertTrue(dispatcher.dispatch(app, intent()));
            assertEquals(List.of("b"), calls);
        }

        calls.clear();
        IntentDispatcher dispatcher = AndroidUtil.getIntentDispatcher(false);
        dispatcher.registerHandler(filter(), handler("a"));
        // A category the filter does not list makes the match fail, and so does the ftp scheme;
        // dispatch returns false and no handler runs.
        assertFalse(dispatcher.dispatch(app, intent().addCategory("teg.test.OTHER")));
        assertFalse(dispatcher.dispatch(app, new Intent(ACTION, Uri.parse("ftp://example.invalid/x"))));
        assertTrue(calls.isEmpty());

        // Resolution logging is asked for by the intent flag.
        ConstantUtil.setLogDefaultOpen(1);
        // Dispatch still succeeds when logging is on and the intent carries
        // FLAG_DEBUG_LOG_RESOLUTION.
        assertTrue(dispatcher.dispatch(app, intent().addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION)));
    }
}
