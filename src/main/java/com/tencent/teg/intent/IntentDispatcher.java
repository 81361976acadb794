/*
 * Routes an Intent to registered IntentHandler objects by action: one handler can cover several
 * actions through its IntentFilter, and several handlers can share one action. registerHandler
 * indexes each filter twice. It stores the filter under its handler, so unregisterHandler can find
 * every filter to undo, and under each action the filter lists, so collectRecords only tests
 * filters registered for the intent's action. All map reads and changes happen while holding the
 * lock on mHandlers. Handlers run in registration order after that lock is released, and the
 * multi-dispatch flag decides whether the first success ends the loop.
 */
package com.tencent.teg.intent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.tencent.teg.util.UtilLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 用于为Intent Action分发Handler。支持多个Handler处理同一个Action，也支持一个Handler处理多个Action
 *
 */
public class IntentDispatcher {

    private static final String TAG = "IntentDispatcher";
    private static final boolean DEBUG = false;
    /**
     * Pairs a filter with the handler that registered it. One record object is added to the list
     * of every action its filter names.
     */
    static final class HandlerRecord {

        public final IntentFilter filter;
        public final IntentHandler handler;
        public HandlerRecord(final IntentFilter filter, final IntentHandler handler) {
            this.filter = filter;
            this.handler = handler;
        }

    }

    /**
     * Maps each handler to every filter it registered, in registration order. The lookup relies on
     * the handler's equals and hashCode, and registering the same filter twice stores it twice.
     */
    private final HashMap<IntentHandler, ArrayList<IntentFilter>> mHandlers = new HashMap<IntentHandler, ArrayList<IntentFilter>>();
    /**
     * Maps each action string to the records whose filter lists that action. An entry is created
     * only when a record is added and is dropped once its list empties, so any list present here
     * is non-empty.
     */
    private final HashMap<String, ArrayList<HandlerRecord>> mActions = new HashMap<String, ArrayList<HandlerRecord>>();

    /**
     * When false, dispatch stops at the first handler that returns true, and collectRecords warns
     * if more than one record matches.
     */
    private final boolean mAllowMultiDispatch;

    public IntentDispatcher() {
        this(false);
    }

    /**
     * 构造函数
     *
     * @param allowMultiDispatch 是否允许进行多个处理中心的分发过程
     */
    public IntentDispatcher(final boolean allowMultiDispatch) {
        super();
        mAllowMultiDispatch = allowMultiDispatch;
    }

    /**
     * Returns true if at least one matching handler returned true. Example: records A, B and C
     * match, A returns false and B true; without multi dispatch C is never called and the result
     * is true, while with it C also runs and the result stays true even if C returns false. A null
     * from collectRecords yields false. The loop walks a fresh list outside the lock, so a handler
     * may register or unregister without blocking on it.
     */
    public boolean dispatch(final Context context, final Intent intent) {
        final List<HandlerRecord> handlers = collectRecords(context, intent);
        boolean received = false;

        if (handlers != null) {
            for (final HandlerRecord handler : handlers) {
                final boolean result = handler.handler.handle(context, intent);
                received |= result;
                if (result && !mAllowMultiDispatch) // 不允许多重分发时，首个处理成功即停止
                    break;
            }
        }

        return received;
    }

    /**
     * Reports whether any filter matches without calling a handler. Handler results play no part,
     * so this can be true while dispatch returns false.
     */
    public boolean accept(final Context context, final Intent intent) {
        final List<HandlerRecord> handlers = collectRecords(context, intent);
        return handlers != null && !handlers.isEmpty();
    }

    /**
     * A filter that lists no actions is stored under the handler but added to no action list, so
     * collectRecords never tests it.
     */
    public void registerHandler(final IntentFilter filter,
            final IntentHandler handler) {

        synchronized (mHandlers) {
            final HandlerRecord record = new HandlerRecord(filter, handler);
            ArrayList<IntentFilter> filters = mHandlers.get(handler);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                mHandlers.put(handler, filters);
            }

            filters.add(filter);

            for (int i = 0, actionCount = filter.countActions(); i < actionCount; i++) {
                final String action = filter.getAction(i);

                ArrayList<HandlerRecord> records = mActions.get(action);
                if (records == null) {
                    records = new ArrayList<HandlerRecord>(1);
                    mActions.put(action, records);
                }

                records.add(record);
            }
        }
    }

    /**
     * Removes every registration of the handler and ignores handlers that were never registered.
     * The map lookup uses equals, while records are matched to the handler by identity.
     */
    public void unregisterHandler(final IntentHandler handler) {
        synchronized (mHandlers) {
            final ArrayList<IntentFilter> filters = mHandlers.remove(handler);
            if (filters == null)
                return;

            for (int i = 0; i < filters.size(); i++) {
                final IntentFilter filter = filters.get(i);

                for (int j = 0; j < filter.countActions(); j++) {
                    final String action = filter.getAction(j);

                    final ArrayList<HandlerRecord> records = mActions.get(action);
                    if (records != null) {
                        // Stepping k back after a removal keeps the element that shifted into slot
                        // k from being skipped; with two adjacent records for the handler, both
                        // are removed.
                        for (int k = 0; k < records.size(); k++) {
                            if (records.get(k).handler == handler) {
                                records.remove(k);
                                k--;
                            }
                        }

                        // Dropping the emptied list keeps mActions free of empty entries, which
                        // accept relies on indirectly through collectRecords returning null.
                        if (records.size() <= 0)
                            mActions.remove(action);
                    }
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when the action has no list or nothing matches;
     * otherwise it returns a new list of matching records in registration order. The action lookup
     * narrows the candidates, and IntentFilter.match then checks action, type, scheme, data and
     * categories.
     */
    private List<HandlerRecord> collectRecords(final Context context,
            final Intent intent) {
        List<HandlerRecord> handlers = null;

        synchronized (mHandlers) {
            final String action = intent.getAction();
            // The type is resolved through the content resolver when the intent carries no
            // explicit type, so filters with data types can match content URIs.
            final String resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            // Detailed match logging runs only when the sender set FLAG_DEBUG_LOG_RESOLUTION on
            // the intent.
            final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                UtilLog.v("Resolving type %s scheme %s of intent %s",
                        resolvedType, scheme, intent.toString());
            }

            final ArrayList<HandlerRecord> actionList = mActions.get(intent.getAction());
            if (actionList != null) {
                for (final HandlerRecord hr : actionList) {
                    final int match = hr.filter.match(action, resolvedType, scheme, data, categories, TAG);
                    // A non-negative result means a match; its bits encode the match category,
                    // which only the debug log shows. Negative results are the NO_MATCH codes
                    // switched on below.
                    if (match >= 0) {
                        if (debug) {
                            UtilLog.v("Filter matched!  match=0x %s",
                                    Integer.toHexString(match));
                        }

                        if (handlers == null) {
                            handlers = new ArrayList<>();
                        }

                        handlers.add(hr);

                    } else {
                        if (debug) {
                            final String reason;
                            switch (match) {
                            case IntentFilter.NO_MATCH_ACTION:
                                reason = "action";
                                break;
                            case IntentFilter.NO_MATCH_CATEGORY:
                                reason = "category";
                                break;
                            case IntentFilter.NO_MATCH_DATA:
                                reason = "data";
                                break;
                            case IntentFilter.NO_MATCH_TYPE:
                                reason = "type";
                                break;
                            default:
                                reason = "unknown reason";
                                break;
                            }
                            UtilLog.v("Filter did not match: %s", reason);
                        }
                    }
                }

                if (handlers != null) {
                    if (debug) {
                        Log.v(TAG, "Action list: " + handlers);
                    }

                    // With multi dispatch off, several matches only produce a warning; all of them
                    // are still returned, and dispatch then stops at the first one whose handler
                    // returns true.
                    if (!mAllowMultiDispatch && handlers.size() > 1) {
                        UtilLog.w("Multi dispatch is not allowed while multi action list found %s",
                                handlers.toString());
                    }
                }
            }
        }

        return handlers;
    }
}
