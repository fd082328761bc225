package app.util;

public final class UnitConverter {

    /**
     * Converts milliseconds to seconds; -1 is returned unchanged.
     */
    public static int toSeconds(int millis) {
        // -1 is passed through as a sentinel. Other values truncate toward zero, e.g. 1999 gives
        // 1.
        if (millis == -1) {
            return -1;
        }

        return millis / 1000;
    }
}
