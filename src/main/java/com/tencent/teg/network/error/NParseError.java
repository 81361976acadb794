package com.tencent.teg.network.error;

/**
 * Received data that could not be parsed into a response.
 */
public class NParseError extends NetworkError {

    /**
     * The cause's toString becomes the message; the code stays 0.
     */
    public NParseError(Throwable cause) {
        super(cause);
    }
}
