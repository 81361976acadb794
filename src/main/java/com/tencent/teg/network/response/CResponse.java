package com.tencent.teg.network.response;

import com.tencent.teg.network.image.CacheEntity;
import com.tencent.teg.network.error.NetworkError;

/**
 * CResponse.java
 * C层返回封装类
 */
public class CResponse<T> {

    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> CResponse<T> success(T result, CacheEntity cacheEntity) {
        // The message id is left at 0, so untagged responses made here only match requests whose
        // message id is 0.
        return new CResponse<>(result, cacheEntity);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> CResponse<T> error(NetworkError error) {
        return new CResponse<>(error);
    }

    /**
     * The parsed response data.
     */
    public final T result;

    /**
     * Cache metadata for this response.
     */
    public final CacheEntity cacheEntity;

    /**
     * Detailed error information, or null on success.
     */
    public final NetworkError error;

    /**
     * Public and mutable, unlike the final fields; the constructors never set it, so it stays
     * false until a caller sets it.
     */
    public boolean intermediate = false;

    /**
     * When non-empty, SocketIoHandler matches this response to in-flight requests by tag instead
     * of by message id.
     */
    public String tag;

    /**
     * 0 for responses built by the factories that take no message id.
     */
    public final long messageId;

    public String getTag() {

        return tag;
    }

    public void setTag(String tag) {

        this.tag = tag;
    }

    /**
     * Depends only on error being null; a success built with a null result still counts as a
     * success.
     */
    public boolean isSuccess() {

        return error == null;
    }

    private CResponse(T result, CacheEntity cacheEntity) {

        this.result = result;
        this.cacheEntity = cacheEntity;
        this.error = null;
        messageId = 0L;
    }

    /**
     * Error responses never carry a result or cache metadata.
     */
    private CResponse(NetworkError error) {

        this.result = null;
        this.cacheEntity = null;
        this.error = error;
        messageId = 0L;
    }

    public long getMessageId() {

        return messageId;
    }

    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> CResponse<T> success(long messageId, T result,
            CacheEntity cacheEntity) {

        return new CResponse<>(messageId, result, cacheEntity);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> CResponse<T> error(long messageId, NetworkError error) {

        return new CResponse<>(messageId, error);
    }

    private CResponse(long messageId, T result, CacheEntity cacheEntity) {

        this.result = result;
        this.cacheEntity = cacheEntity;
        this.error = null;
        this.messageId = messageId;
    }

    private CResponse(long messageId, NetworkError error) {

        this.result = null;
        this.cacheEntity = null;
        this.error = error;
        this.messageId = messageId;
    }
}
