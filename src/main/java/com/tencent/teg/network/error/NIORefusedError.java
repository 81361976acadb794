package com.tencent.teg.network.error;

/**
 * The stream does not hold enough bytes yet; the read is to be tried again with more data.
 */
public class NIORefusedError extends NUnexpectedDataError {

    /**
     * A subclass of NUnexpectedDataError, so handlers of that type also catch this case.
     */
    public NIORefusedError(String message) {
        super(message);
    }
}
