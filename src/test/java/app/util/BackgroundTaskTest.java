/*
 * Checks that getFuture runs execute off the calling thread. The task stores its thread in a
 * one-element array, and the test waits at most five seconds on the future. It then asserts that a
 * thread was stored and that it is not the test's own.
 */
package app.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BackgroundTaskTest {
    @Test
    public void futureRunsTheTaskOnAnotherThread() throws Exception {
        Thread[] ranOn = new Thread[1];
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void execute() {
                ranOn[0] = Thread.currentThread();
            }
        };

        task.getFuture().get(5, TimeUnit.SECONDS);
        assertNotNull(ranOn[0]);
        assertNotSame(Thread.currentThread(), ranOn[0]);
    }
}
