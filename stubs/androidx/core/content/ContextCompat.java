/*
 * Stand-in for androidx.core's ContextCompat, which is not served here (Google's Maven repository
 * is out of reach): the one call that the map makes, answered by the framework.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    /**
     * Always calls Context.getColor, which needs API 23; the androidx class falls back to
     * Resources.getColor on older platforms.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
