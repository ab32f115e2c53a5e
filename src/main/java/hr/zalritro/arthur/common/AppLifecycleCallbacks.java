package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Tracks only App activities. activityState is 0 when destroyed, 1 when created or stopped, 2 when
 * started or paused, and 3 when resumed.
 */
class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final AppClass appClass;

    AppLifecycleCallbacks(AppClass appClass) {
        this.appClass = appClass;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!(activity instanceof App)) {
            return;
        }

        Log.d("zalritro", "AppClass.onActivityCreated");
        appClass.activityState = 1;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!(activity instanceof App)) {
            return;
        }

        Log.d("zalritro", "AppClass.onActivityDestroyed");
        appClass.activityState = 0;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!(activity instanceof App)) {
            return;
        }

        Log.d("zalritro", "AppClass.onActivityPaused");

        appClass.activityState = 2;
        appClass.currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof App)) {
            return;
        }

        Log.d("zalritro", "AppClass.onActivityResumed");

        appClass.activityState = 3;
        // currentActivity is non-null only while resumed. It is held weakly so it does not keep
        // the activity alive.
        appClass.currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!(activity instanceof App)) {
            return;
        }

        Log.d("zalritro", "AppClass.onActivityStarted");

        appClass.currentActivity = null;
        appClass.activityState = 2;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!(activity instanceof App)) {
            return;
        }

        Log.d("zalritro", "AppClass.onActivityStopped");

        appClass.currentActivity = null;
        appClass.activityState = 1;
    }
}
