/*
 * Sends analytics calls on to every provider instance that has been added. The singleton registers
 * two provider keys when it is created, keeping a constructor for each class it finds on the
 * classpath. addAnalytics then builds an instance from a key and appends it to a list, and every
 * tracking and lifecycle method loops over that list in the order the instances were added. Calls
 * made before any addAnalytics, or for keys whose class was not found, do nothing.
 */
package hr.zalritro.arthur.common.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import hr.zalritro.arthur.common.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppAnalyticsCreator implements AppAnalytics {

    /**
     * Both registrations run once, inside the synchronized first call, so constructors is filled
     * before any caller can reach hasProvider or addAnalytics.
     */
    public static synchronized AppAnalyticsCreator getInstance() {
        if (instance == null) {
            instance = new AppAnalyticsCreator();
            instance.registerProvider("facebook", "hr.zalritro.arthur.analytics.facebook.FacebookAnalytics");
            instance.registerProvider("google", "hr.zalritro.arthur.analytics.google.AppGoogleAnalytics");
        }
        return instance;
    }
    /**
     * Holds the live provider instances in the order addAnalytics created them; nothing here
     * removes entries.
     */
    private List<AppAnalytics> analytics = new ArrayList<>();

    // Looks up the provider class by reflection; it is only present if linked into the build.
    private void registerProvider(String key, String className) {
        Constructor<AppAnalytics> c;
        try {
            Class<?> clazz = Class.forName(className);
            Logger.info(className + " loaded....");
            // getConstructor matches exact parameter types, so a provider needs a public (Context,
            // String, Boolean) constructor with a boxed Boolean. A constructor taking a primitive
            // boolean falls into the NoSuchMethodException branch, and its key is never stored.
            c = (Constructor<AppAnalytics>) clazz.getConstructor(Context.class, String.class, Boolean.class);
            constructors.put(key, c);
        } catch (ClassNotFoundException e) {
            Logger.info(className + " is not linked in....");
        } catch (NoSuchMethodException e) {
            Logger.warn(className + " no constructor....");
        }
    }
    /**
     * A key is present only when both the class lookup and the constructor lookup succeeded, and
     * that is exactly what hasProvider reports.
     */
    private Hashtable<String, Constructor<AppAnalytics>> constructors
            = new Hashtable<String, Constructor<AppAnalytics>>();

    @Override
    public void setCustomDimension(int index, String value) {
        for (AppAnalytics c : analytics) {
            c.setCustomDimension(index, value);
        }
    }
    private static AppAnalyticsCreator instance;

    @Override
    public void onActivityCreated(Activity activity) {
        for (AppAnalytics c : analytics) {
            c.onActivityCreated(activity);
        }
    }

    @Override
    public void onAppCreate(Application application) {
        for (AppAnalytics c : analytics) {
            c.onAppCreate(application);
        }
    }

    @Override
    public void trackScreen(String screenName) {
        for (AppAnalytics c : analytics) {
            c.trackScreen(screenName);
        }
    }

    /**
     * An unknown key is skipped without logging, and a constructor failure is logged with nothing
     * added. Each successful call appends a new instance, so adding "google" twice makes every
     * event reach two instances. The release flag is boxed to Boolean for newInstance.
     */
    public void addAnalytics(String provider, Context context, String accountId, boolean release) {
        if (constructors.containsKey(provider)) {
            Constructor<AppAnalytics> c = constructors.get(provider);
            try {
                analytics.add(c.newInstance(context, accountId, release));
            } catch (Exception ex) {
                Logger.error(this, "Cannot create " + provider + " analytics", ex);
            }
        }
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        for (AppAnalytics c : analytics) {
            c.trackEvent(category, action, label);
        }
    }

    @Override
    public void trackTransaction(String transactionId, String affiliation, String productId, String productName, double price, String currency) {
        for (AppAnalytics c : analytics) {
            c.trackTransaction(transactionId, affiliation, productId, productName, price, currency);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (AppAnalytics c : analytics) {
            c.onActivityStarted(activity);
        }
    }

    @Override
    public void onAppTerminate(Application application) {
        for (AppAnalytics c : analytics) {
            c.onAppTerminate(application);
        }
    }

    @Override
    public void trackError(String description) {
        for (AppAnalytics c : analytics) {
            c.trackError(description);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (AppAnalytics c : analytics) {
            c.onActivityResumed(activity);
        }
    }

    /**
     * Returns true as soon as the class was found, even before addAnalytics has built an instance.
     */
    public boolean hasProvider(String provider) {
        return constructors.containsKey(provider);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AppAnalytics c : analytics) {
            c.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (AppAnalytics c : analytics) {
            c.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (AppAnalytics c : analytics) {
            c.onActivityDestroyed(activity);
        }
    }
}
