package hr.zalritro.arthur.analytics.google;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import hr.zalritro.arthur.common.analytics.AppAnalytics;

import java.util.ArrayList;
import java.util.List;

/** A test's own backend for the "google" provider; records its calls. */
public class AppGoogleAnalytics extends AppAnalytics.BASE {
    /**
     * This list is static and never cleared here, so it collects the instances from every test in
     * the run.
     */
    public static final List<AppGoogleAnalytics> made = new ArrayList<>();
    public final List<String> calls = new ArrayList<>();

    public AppGoogleAnalytics(Context context, String account, Boolean release) {
        // The first entry is always the constructor's arguments, e.g. "acc,true". A null release
        // is recorded as "null".
        calls.add(account + "," + release);
        made.add(this);
    }

    public void trackScreen(String s) { calls.add("screen " + s); }
    public void trackEvent(String c, String a, String l) { calls.add("event " + c + "," + a + "," + l); }
    public void trackTransaction(String id, String aff, String pid, String name, double price, String cur) {
        // The price uses Java's double text, so 1.99 is recorded as "1.99".
        calls.add("buy " + id + "," + aff + "," + pid + "," + name + "," + price + "," + cur);
    }
    /**
     * trackError and the lifecycle calls other than onActivityPaused leave no entry.
     */
    public void trackError(String d) { }
    public void setCustomDimension(int i, String v) { calls.add("dim " + i + "," + v); }
    public void onAppCreate(Application a) { }
    public void onAppTerminate(Application a) { }
    public void onActivityCreated(Activity a) { }
    public void onActivityStarted(Activity a) { }
    public void onActivityResumed(Activity a) { }
    public void onActivityPaused(Activity a) { calls.add("paused"); }
    public void onActivityStopped(Activity a) { }
    public void onActivityDestroyed(Activity a) { }
}
