/*
 * Stand-in for the Play services ads class whose shared instance "a" runs work in the background
 * (Play services is not served here): o0 runs the runnable on a new thread and returns its future.
 */
package com.google.android.gms.internal.ads;

public final class vl0 {
    public static final vl0 a = new vl0();

    public id3 o0(Runnable runnable) {
        id3 future = new id3(runnable);
        new Thread(future).start();
        return future;
    }
}
