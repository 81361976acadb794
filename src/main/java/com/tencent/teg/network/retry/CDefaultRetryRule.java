package com.tencent.teg.network.retry;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.util.Constants;

/**
 * Attempts allowed are maxNumRetries retries after the first try. The timeout stays unchanged for
 * the first retry and grows from the second on.
 */
public class CDefaultRetryRule implements IRetryRule{

	/** The initial timeout in milliseconds, restored by init(). */
    private final int mCurrentTimeoutMs;

    /** The current timeout in milliseconds. */
    private int currentTimeoutMs;

    /** The current retry count. */
    private int currentRetryCount;
    
    /** The maximum number of retries. */
    private final int maxNumRetries;

    /** The backoff multiplier for the policy. */
    private final float backoffMultiplier;

    
    /**
     * Constructs a new retry policy using default timeout for http requests.
     */
    public CDefaultRetryRule() {
        this(Constants.HTTP_DEFAULT_TIMEOUT, Constants.HTTP_DEFAULT_MAX_RETRIES, Constants.HTTP_DEFAULT_BACKOFF_FACTOR);
    }

    /**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxNumRetries The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public CDefaultRetryRule(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.mCurrentTimeoutMs = initialTimeoutMs;
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    
	/**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public void init(){
    	currentRetryCount = 0;
    	currentTimeoutMs = mCurrentTimeoutMs;
    }
    
    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error of the last attempt, thrown when no attempts remain.
     */
    @Override
    public void retry(NetworkError error) throws NetworkError {
        currentRetryCount++;
        // Each later retry sets t to t + (t * m + 1), truncated back to int. With 1000 ms and m =
        // 1, the timeouts are 1000, 1000, 2001, 4003.
        if(currentRetryCount > 1){
        	currentTimeoutMs += (currentTimeoutMs * backoffMultiplier + 1);
        }
        // The count is bumped before this check. With maxNumRetries 2, the third call throws the
        // given error.
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        // Using <= lets exactly maxNumRetries retries through; a value of 0 means the first retry
        // throws.
        return currentRetryCount <= maxNumRetries;
    }
	
	

}
