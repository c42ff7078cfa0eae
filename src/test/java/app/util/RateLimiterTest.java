/*
 * With an interval of 60_000, a second immediate tryAcquire is refused. Setting the interval to 0
 * lets the next call succeed at once.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RateLimiterTest {
    @Test
    public void grantsOnePermitPerInterval() {
        RateLimiter limiter = new RateLimiter(60_000);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());

        limiter.setMinInterval(0);
        assertTrue(limiter.tryAcquire());
    }
}
