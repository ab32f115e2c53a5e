package hr.zalritro.arthur.common.utils;

import android.os.Handler;
import android.os.Looper;

import hr.zalritro.arthur.common.carlink.CarLinks;

/**
 * Handles changing connection state and updates UI
 * <p>
 * It is called each 100ms on the main thread. It uses CarLinks::hasCustomLink and when
 * the value changes it updates UI accordingly.
 */
class CarLinkPoller implements Runnable {

    final NoPermissionsActivity activity;
    final Handler handler;
    /**
     * Boxed on purpose: null means no state has been seen yet, which differs from both true and
     * false.
     */
    Boolean lastState; // when null the UI is refreshed on the next run
    boolean stopped;

    CarLinkPoller(NoPermissionsActivity noPermissions) {
        this.activity = noPermissions;
        handler = new Handler(Looper.getMainLooper());
        lastState = null;
        stopped = false;
    }

    public void stop() {
        // Removes only callbacks that are already queued. The stopped flag also makes a run
        // already in progress return early.
        handler.removeCallbacks(this.activity.poller);
        stopped = true;
    }

    @Override
    public void run() {
        if (this.stopped) {
            return;
        }
        boolean hasCustomLink = CarLinks.getInstance().hasCustomLink();
        // Redraws only on a change, not every 100 ms, so the list view is not rebuilt over and
        // over.
        if (lastState == null || lastState != hasCustomLink) {
            if (hasCustomLink) {
                this.activity.showPermissionsMessage();
            } else {
                this.activity.showPermissionList();
            }
            lastState = hasCustomLink;
        }
        // Reschedules itself every 100 ms on the main thread until stop().
        handler.postDelayed(activity.poller, 100);
    }
}
