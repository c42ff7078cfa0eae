/*
 * Stand-in for the Play services ads future that vl0.o0 returns (Play services is not served
 * here): the future of one runnable.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.FutureTask;

public class id3 extends FutureTask<Void> {
    public id3(Runnable runnable) {
        super(runnable, null);
    }
}
