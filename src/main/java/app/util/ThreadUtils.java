/*
 * Tests whether the calling thread owns the main Looper.
 */
package app.util;

import android.os.Looper;

public final class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
