/*
 * Checks how CDefaultRetryRule grows the timeout on each retry, that it rethrows the error once
 * its retries are used up, and that init resets the timeout.
 */
package com.tencent.teg.network.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.tencent.teg.network.error.NetworkError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDefaultRetryRuleTest {

    @Test
    public void backsOffFromTheSecondRetryAndGivesUpAfterTheLast() throws NetworkError {
        // The arguments are a start timeout of 1000, 3 retries and a multiplier of 1.
        CDefaultRetryRule rule = new CDefaultRetryRule(1000, 3, 1f);
        NetworkError error = new NetworkError("timeout");
        // The first retry keeps 1000. After that, each value is the previous timeout plus the
        // timeout times the multiplier plus 1: 1000+1000+1=2001, then 2001+2001+1=4003.
        for (int timeout : new int[] {1000, 2001, 4003}) {
            rule.retry(error);
            assertEquals(timeout, rule.getCurrentTimeout());
        }
        try {
            // The fourth retry goes past the limit and throws the same error object it was given.
            rule.retry(error);
            fail("no give-up");
        } catch (NetworkError e) {
            assertSame(error, e);
        }
        // init brings the timeout back to the starting value.
        rule.init();
        assertEquals(1000, rule.getCurrentTimeout());
    }
}
