package app.config;

import android.os.SystemProperties;

/**
 * Reads flags from Android system properties. An unset or unparsable value gives the default;
 * numbers are clamped into [minValue, maxValue].
 */
public final class FlagValueLookup {

    public static int getIntFlag(String key, int defaultValue, int minValue, int maxValue) {
        return (int) getLongFlag(key, defaultValue, minValue, maxValue);
    }

    public static long getLongFlag(String key, long defaultValue, long minValue, long maxValue) {
        try {
            return Math.max(minValue, Math.min(maxValue, Long.parseLong(SystemProperties.get(key).trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getStringFlagOrDefault(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    /**
     * Parses as system properties do: 1, y, yes, on, true or 0, n, no, off, false; else the default.
     */
    public static boolean getBooleanFlag(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    /**
     * Looks up {@code key + "." + overrideId} first, then {@code key}. deviceInfo is not used.
     */
    public static int getIntFlagWithOverride(String key, int defaultValue, int minValue, int maxValue, int overrideId, Object deviceInfo) {
        return getIntFlag(overrideKey(key, overrideId), defaultValue, minValue, maxValue);
    }

    public static long getLongFlagWithOverride(String key, long defaultValue, long minValue, long maxValue, int overrideId, Object deviceInfo) {
        return getLongFlag(overrideKey(key, overrideId), defaultValue, minValue, maxValue);
    }

    private static String overrideKey(String key, int overrideId) {
        String overrideKey = key + "." + overrideId;
        return SystemProperties.get(overrideKey).isEmpty() ? key : overrideKey;
    }
}
