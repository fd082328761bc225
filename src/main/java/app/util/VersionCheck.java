package app.util;

/**
 * A helper to check if a given version is at least 3200000.
 */
public final class VersionCheck {

    public static boolean isAtLeastVersion(int level) {
        // The bound is inclusive: 3200000 itself returns true.
        return level >= 3200000;
    }
}
