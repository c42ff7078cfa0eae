/*
 * Pairs an abstract execute step with one runnable built around this instance, which getFuture
 * passes to vl0.a.o0.
 */
package app.util;

import com.google.android.gms.internal.ads.id3;
import com.google.android.gms.internal.ads.vl0;

public abstract class BackgroundTask {
    private volatile Thread thread;
    private final Runnable runnable = new TaskRunnable(this);

    public BackgroundTask() {
    }

    public abstract void execute();

    public id3 getFuture() {
        return vl0.a.o0(this.runnable);
    }

    /**
     * Static package-private setter for the volatile thread field.
     */
    static void setThread(BackgroundTask backgroundTask, Thread thread) {
        backgroundTask.thread = thread;
    }
}
