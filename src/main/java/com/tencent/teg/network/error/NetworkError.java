package com.tencent.teg.network.error;

/**
 * Checked error of the network layer; code is 0 unless a caller gives one (10100 for requests
 * failed because the network is unreachable, 101xx for TCP channel failures).
 */
public class NetworkError extends Exception {

    /**
     * Final and public: set once by the constructor and read directly by handlers.
     */
    public final int code;

    public NetworkError(String message) {
        this(0, message, null);
    }

    public NetworkError(Throwable cause) {
        // The message falls back to the cause's toString, or null for a null cause.
        this(0, cause == null ? null : cause.toString(), cause);
    }

    public NetworkError(String message, Throwable cause) {
        this(0, message, cause);
    }

    public NetworkError(int code, Throwable cause) {
        this(code, cause == null ? null : cause.toString(), cause);
    }

    public NetworkError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
