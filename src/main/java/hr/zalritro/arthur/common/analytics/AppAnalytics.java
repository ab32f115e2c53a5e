/*
 * Declares the tracking calls an analytics provider must answer, on top of the plugin lifecycle;
 * BASE is an empty abstract class that providers can extend.
 */
package hr.zalritro.arthur.common.analytics;

import hr.zalritro.arthur.common.plugins.IPlugin;

public interface AppAnalytics extends IPlugin {
    public void trackScreen(String screenName);
    void trackEvent(String category, String action, String label);
    void trackTransaction(String transactionId, String affiliation, String productId, String productName, double price, String currency);
    void trackError(String description);
    void setCustomDimension(int index, String value);
    public static abstract class BASE implements AppAnalytics {
    }
}
