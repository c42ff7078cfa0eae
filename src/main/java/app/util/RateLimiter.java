/*
 * Spaces out permits in time: tryAcquire compares the ServiceLocator clock with the last granted
 * time plus a minimum interval, under one lock that also guards interval changes.
 */
package app.util;

import javax.annotation.concurrent.GuardedBy;

import u2.ServiceLocator;

public final class RateLimiter {
    @GuardedBy("lock")
    private long lastPermitTime;
    private final Object lock;
    private long minInterval;

    // Grants a permit only if at least minInterval has passed since the last granted one.
    public final boolean tryAcquire() {
        synchronized (this.lock) {
            long millis = ServiceLocator.getClock().currentTimeMillis();
            long interval = this.minInterval;
            long lastTime = this.lastPermitTime;
            // Example: last at 1000, interval 500, now 1400 gives 1500 > 1400, so refused; at 1500
            // it is granted.
            if (lastTime + interval > millis) {
                return false;
            }
            this.lastPermitTime = millis;
            return true;
        }
    }

    public final void setMinInterval(long minInterval) {
        synchronized (this.lock) {
            this.minInterval = minInterval;
        }
    }

    public RateLimiter(long minInterval) {
        this.lock = new Object();
        // Long.MIN_VALUE lets the first tryAcquire pass for a small non-negative interval.
        this.lastPermitTime = Long.MIN_VALUE;
        this.minInterval = minInterval;
    }
}
