package app.analytics;

/**
 * The analytics connector that {@link AnalyticsManager#getInstance} returns.
 */
public interface AnalyticsApi {
}
