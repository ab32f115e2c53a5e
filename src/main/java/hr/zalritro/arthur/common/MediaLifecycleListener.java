/*
 * Resumes playback of an ArthurMediaView when its activity resumes, provided the view's frame is
 * visible and its status is at least 2. The view is held weakly. The listener removes itself from
 * ViewHostRegistry once the view is gone or the activity is destroyed.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

class MediaLifecycleListener implements ActivityLifecycleListener
{
    final WeakReference<ArthurMediaView> viewRef;

    public MediaLifecycleListener(ArthurMediaView view)
    {
        viewRef = new WeakReference<ArthurMediaView>(view);
    }

    @Override
    public void onCreate(Activity activity) {}

    @Override
    public void onPause(Activity activity) {}

    @Override
    public void onResume(Activity activity)
    {
        ArthurMediaView view = viewRef.get();
        if(view == null) {
            ViewHostRegistry.removeLifecycleListener(this);
            return;
        }

        if(view.mFrame.getVisibility() == View.VISIBLE && view.status() >= 2) {
            view.play();
        }
    }

    @Override
    public void onDestroy(Activity activity)
    {
        ViewHostRegistry.removeLifecycleListener(this);
    }
}
