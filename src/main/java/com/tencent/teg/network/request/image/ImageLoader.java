package com.tencent.teg.network.request.image;

import com.tencent.teg.network.TcpChannel;
import com.tencent.teg.network.image.ImageFileStore;

/**
 * Image loader on the HTTP channel; the facade only builds it.
 */
public class ImageLoader {

    private final TcpChannel channel;
    private final ImageFileStore store;

    /**
     * Both references are kept as given, without null checks.
     */
    public ImageLoader(TcpChannel channel, ImageFileStore store) {
        this.channel = channel;
        this.store = store;
    }
}
