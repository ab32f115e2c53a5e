package hr.zalritro.arthur.common;

import android.app.Activity;

/**
 * Receives the activity callbacks that ViewHostRegistry's dispatch methods forward to every
 * registered listener.
 */
public interface ActivityLifecycleListener {
    void onCreate(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onDestroy(Activity activity);
}
