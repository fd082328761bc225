package app.config;

/**
 * Static accessors that delegate to {@link BuildConfigValues} and {@link FlagValueLookup}.
 */
public final class FlagAccessor {

    /**
     * @return the value provided by {@link BuildConfigValues#getVersionCode()}
     */
    public static final int getVersionCode() {
        // Every accessor here forwards directly to another class and caches nothing.
        return BuildConfigValues.getVersionCode();
    }


    /**
     * Get the value of {@code int} flag.
     * @param key flag key
     * @param defaultValue default value
     * @param minValue minimum value
     * @param maxValue maximum value
     * @return the looked up value
     */
    public static final int getIntFlag(String key, int defaultValue, int minValue, int maxValue) {
        // Any clamping to minValue..maxValue happens in FlagValueLookup. This class adds no checks
        // of its own.
        return FlagValueLookup.getIntFlag(key, defaultValue, minValue, maxValue);
    }

    /**
     * Get the value of {@code long} flag.
     *
     * @param key flag key
     * @param defaultValue default value
     * @param minValue minimum value
     * @param maxValue maximum value
     * @return the looked up value
     */
    public static final long getLongFlag(String key, long defaultValue, long minValue, long maxValue) {
        // The long variant forwards its bounds unchanged, the same way as the int variant.
        return FlagValueLookup.getLongFlag(key, defaultValue, minValue, maxValue);
    }

    /**
     * Get the value of {@code String} flag.
     *
     * @param key flag key
     * @return the looked up value
     */
    public static final String getStringFlag(String key) {
        // Unlike the other flag getters, this one reads from BuildConfigValues rather than
        // FlagValueLookup.
        return BuildConfigValues.getStringFlag(key);
    }

    /**
     * Get the value of {@code String} flag with a default value.
     *
     * @param key flag key
     * @param defaultValue default value
     * @return the looked up value
     */
    public static final String getStringFlagOrDefault(String key, String defaultValue) { return FlagValueLookup.getStringFlagOrDefault(key, defaultValue); }

    /**
     * Get the value of {@code boolean} flag
     *
     * @param key flag key
     * @param defaultValue default value
     * @return the looked up value
     */
    public static final boolean getBooleanFlag(String key, boolean defaultValue) {
        // defaultValue is forwarded as given. No fallback is applied in this class.
        return FlagValueLookup.getBooleanFlag(key, defaultValue);
    }

    /**
     * Get the value of {@code int} flag
     *
     * @param key flag key
     * @param defaultValue default value
     * @param minValue minimum value
     * @param maxValue maximum value
     * @param overrideId additional int argument passed through
     * @param deviceInfo additional object argument passed through
     * @return the looked up value
     */
    public static int getIntFlagWithOverride(String key, int defaultValue, int minValue, int maxValue, int overrideId, Object deviceInfo) {
        // overrideId and deviceInfo are passed through unchanged.
        return FlagValueLookup.getIntFlagWithOverride(key, defaultValue, minValue, maxValue, overrideId, deviceInfo);
    }

    /**
     * Get the value of  {@code long} flag
     *
     * @param key flag key
     * @param defaultValue default value
     * @param minValue minimum value
     * @param maxValue maximum value
     * @param overrideId additional int argument passed through
     * @param deviceInfo additional object argument passed through
     * @return the looked up value
     */
    public static long getLongFlagWithOverride(String key, long defaultValue, long minValue, long maxValue, int overrideId, Object deviceInfo) {
        // Same pass-through rule as the int variant with override.
        return FlagValueLookup.getLongFlagWithOverride(key, defaultValue, minValue, maxValue, overrideId, deviceInfo);
    }
}
