package com.tencent.teg.network.error;

/**
 * Received data that does not fit the protocol.
 */
public class NUnexpectedDataError extends NetworkError {

    /**
     * Both constructors leave the code at 0.
     */
    public NUnexpectedDataError(String message) {
        super(message);
    }

    public NUnexpectedDataError(Throwable cause) {
        super(cause);
    }
}
