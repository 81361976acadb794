/*
 * Gives each thread its own StringBuilder, created empty on that thread's first get.
 */
package com.tencent.teg.cache.internal;

final class StringBuilderThreadLocal extends ThreadLocal<StringBuilder> {
    @Override
    protected final StringBuilder initialValue() {
        return new StringBuilder();
    }
}
