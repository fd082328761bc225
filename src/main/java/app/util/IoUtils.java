package app.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    /**
     * Closes {@code closeable}, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }
}
