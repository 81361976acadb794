/*
 * Maps a numeric codec type to a Codec: type 1 yields a dynamic proxy of the Codec interface built
 * on the shared GzipCodec, and any other type yields null.
 */
package com.tencent.teg.codec;

import com.tencent.teg.util.ProxyInvocationHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * 编解码创建
 *
 */
public enum CodecFactory {
    INSTANCE;

    public static Codec create(int codecType) {
        switch (codecType) {
            // GZIP
            case 1:
                Class<?>[] classArr = new Class<?>[]{Codec.class};
                // Each call creates a new proxy around the same GzipCodec instance.
                InvocationHandler ih = new ProxyInvocationHandler(GzipCodec.getInstance());
                Codec codec = (Codec) Proxy.newProxyInstance(CodecFactory.class
                        .getClassLoader(), classArr, ih);
                return codec;
            default:
                break;
        }
        return null;
    }
}
