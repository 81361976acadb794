/*
 * Orders entries by lastModified, oldest first, and treats equal times as 0; comparing with < and
 * == avoids casting a long difference to int.
 */
package com.tencent.teg.cache.internal;

import java.util.Comparator;

final class FileTimeComparator implements Comparator<CachedFileEntry> {

    @Override
    public final int compare(CachedFileEntry entry1, CachedFileEntry entry2) {
        int value = -1;

        boolean less = entry1.lastModified < entry2.lastModified;
        if (less) {
            value = -1;
        } else {
            boolean equals = entry1.lastModified == entry2.lastModified;
            if (equals) {
                value = 0;
            } else {
                value = 1;
            }
        }

        return value;
    }
}
