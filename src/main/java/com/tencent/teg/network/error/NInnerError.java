package com.tencent.teg.network.error;

/**
 * An internal state error of the library, such as a parser stuck in one step.
 */
public class NInnerError extends NetworkError {

    /**
     * The code stays 0; only the message describes the state.
     */
    public NInnerError(String message) {
        super(message);
    }
}
