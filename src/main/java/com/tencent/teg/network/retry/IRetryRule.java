package com.tencent.teg.network.retry;

import com.tencent.teg.network.error.NetworkError;

public interface IRetryRule {
	/**
	 * Resets retry count and timeout to their start values, so one rule can serve a fresh series
	 * of attempts.
	 */
	void init();
	
	/**
     * Returns the current timeout.
     */
    public int getCurrentTimeout();

    /**
     * Returns the current retry count.
     */
    public int getCurrentRetryCount();

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error of the last attempt, thrown when no attempts remain.
     */
    public void retry(NetworkError error) throws NetworkError;
    
	
}
