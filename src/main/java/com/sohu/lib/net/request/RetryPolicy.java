package com.sohu.lib.net.request;

import com.sohu.lib.net.error.VolleyError;

/**
 * Per-request retry state; the timeout and count it reports can change after each retry call.
 */
public interface RetryPolicy {
    
    /**
     * Returns the current timeout.
     */
    public int getCurrentTimeout();    
    
    /**
     * Returns the current retry count.
     */
    public int getCurrentRetryCount();
    
    /**
     * Prepares for the next retry.
     * @param error The error of the last attempt.
     * @throws VolleyError In the event that the retry could not be performed.
     */
    public void retry(VolleyError error) throws VolleyError;
}
