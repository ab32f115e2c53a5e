/*
 * Keeps a frame listener on the app loop from start() until the native side reports initialized
 * and the app loop is idle, then stops itself 100 ms later on the main thread. start() also
 * creates a native window when no view host flags are set, and stop() destroys that window and
 * unregisters the listener. A frame that is not idle cancels a pending stop. The started flag
 * makes repeated start() or stop() calls do nothing.
 */
package hr.zalritro.arthur.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hr.zalritro.arthur.common.AppLoop;
import hr.zalritro.arthur.common.FrameListener;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ViewHostRegistry;

class ApiLoop implements FrameListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTask = this::stop;
    private long windowHandle;
    private boolean callbackPending;
    private boolean started;


    public synchronized void start() {
        if (started)
            return;
        started = true;
        Log.d("ApiBgLoop", "start API initialization");
        if (!ViewHostRegistry.hasAnyFlags()) {
            windowHandle = Natives.createWindow(4, 400, 240, 150, 159);
        }
        AppLoop.peekInstance().addFrameListener(this);
    }

    public synchronized void stop() {
        if (!started)
            return;
        started = false;
        callbackPending = false;
        Log.d("ApiBgLoop", "stoping API initialization");
        if (windowHandle != 0)
            Natives.destroyWindow(windowHandle);
        windowHandle = 0;
        AppLoop.peekInstance().removeFrameListener(this);
    }

    @Override
    public void onFrame() {
        if (Natives.initialized() && AppLoop.peekInstance().isIdle()) {
            // once everything is idle, stop after a short delay unless more work arrives meanwhile
            if (!callbackPending) {
                Log.d("ApiBgLoop", "All API messages processed");
                // postDelayed returns false if the main looper is quitting, so callbackPending
                // stays false and a later idle frame tries again.
                callbackPending = handler.postDelayed(stopTask, 100);
            }
        } else if (callbackPending) {
            callbackPending = false;
            handler.removeCallbacks(stopTask, null);
        }
    }
}
