package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;

/**
 * Lifecycle that Plugins passes on to every registered plug-in.
 */
public interface IPlugin {
    /**
     * Plugins calls each hook on every registered plug-in, in the order they were added.
     */
    void onAppCreate(Application application);

    void onAppTerminate(Application application);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
