/*
 * Drives the app's main loop on the Android main thread. A Handler on the main looper carries a
 * single message kind, what 4. Its callback runs either a foreground frame (native input, one
 * queued API request, then each registered FrameListener) or, when no listener is registered, a
 * background frame once per second. Listeners register through addFrameListener, which also takes
 * native code out of background mode. They unregister through removeFrameListener, which switches
 * native code back to background mode and may stop the display. API requests wait in a static
 * queue and are handed to native code one per frame.
 */
package hr.zalritro.arthur.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import hr.zalritro.arthur.common.gps.DisplayController;
import hr.zalritro.arthur.common.services.NotificationService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppLoop
{
    /**
     * Main-looper handler; its LoopCallback decides for each message whether a foreground or a
     * background frame runs.
     */
    final Handler handler;
    List<FrameListener> frameListeners = new ArrayList<FrameListener>();
    final DisplayController display;
    /**
     * Static, so requests enqueued before the loop instance exists stay queued; FIFO, drained one
     * entry per frame.
     */
    private static LinkedList<ApiRequest> requestQueue = new LinkedList<ApiRequest>();
    private static AppLoop instance = null;

    /**
     * Counts down only on frames where Natives.initialized() is true, so listeners first get
     * onFrame on the tenth initialized frame, roughly 9 × 16 ms ≈ 144 ms in.
     */
    private int warmupFrames = 9;
    private boolean splashShown = false;

    /**
     * Runs one request per call: reports the splash once, then forwards at most the head of the
     * queue to native code. An inputResult of -2 only schedules a restart and returns -2, which
     * runFrame treats as a request to finish.
     */
    private int dispatchRequest(int inputResult) {
        if ((!splashShown) && Natives.introFinished()) {
            splashShown = true;
            LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcastSync(new Intent(App.SPLASH_FINISHED_ACTION));
        }

        if (inputResult == -2) {
            scheduleRestart();
            return inputResult;
        }

        // The head is removed only after processRequest returns, so three queued requests need
        // three frames: about 48 ms in the foreground, about three seconds in the background.
        ApiRequest r = requestQueue.peek();
        if (r != null) {
            Natives.processRequest(r.uri, r.data, r.id);
            requestQueue.remove();
        }
        return 0;
    }

    public static AppLoop getInstance()
    {
        // The constructor builds the DisplayController from AppClass.getInstance(), so the
        // application object must exist before the first call.
        if (instance == null)
            instance = new AppLoop();
        return instance;
    }

    public static void enqueueRequest(ApiRequest request) {
        requestQueue.add(request);
    }

    /**
     * Returns null until getInstance has run once; it never creates the loop.
     */
    public static AppLoop peekInstance() {
        return instance;
    }

    private AppLoop() {
        display = new DisplayController(AppClass.getInstance());
        handler = new Handler(Looper.getMainLooper(), new LoopCallback(this));
    }

    /**
     * One foreground frame. A negative input result ends the app (-2 through dispatchRequest,
     * which first schedules a restart); 3 broadcasts app_finished without scheduling another
     * frame, so the loop stops here.
     */
    final void runFrame()
    {
        display.checkForGps();

        int inputResult = Natives.processInputs();

        if (inputResult < 0 && inputResult != -2) {
            finishApp();
            return;
        }

        if (inputResult == 3) {
            LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcastSync(new Intent(App.APP_FINISHED_ACTION));

            return;
        }

        int resultCode = dispatchRequest(inputResult);

        if (resultCode < 0) {
            finishApp();
            return;
        }

        // Queued before the listeners run, so the 16 ms delay overlaps their painting rather than
        // adding to it.
        scheduleFrame(null, 16);

        // Hold back frame listeners for the first frames after native initialization
        if (warmupFrames > 0 && Natives.initialized()) {
            warmupFrames--;
            return;
        }

        for (FrameListener listener : frameListeners) {
            listener.onFrame();
        }

    }

    private void scheduleRestart()
    {
        AlarmManager mgr = (AlarmManager)AppClass.getInstance().getSystemService(Context.ALARM_SERVICE);

        if (mgr == null)
            return;

        Intent i = AppClass.getInstance().getLaunchIntent();
        // Needed because the activity is started from the application context, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi = PendingIntent.getActivity(AppClass.getInstance(), 0, i, PendingIntent.FLAG_IMMUTABLE);

        // Wall-clock alarm one second ahead; finishApp then shuts the app down, and the alarm
        // relaunches it. If no AlarmManager is available, nothing is scheduled but the app still
        // finishes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, pi);
    }

    public synchronized void addFrameListener(FrameListener listener)
    {
        // A duplicate registration is ignored, but the display start, the foreground switch and
        // the immediate frame still happen on every call.
        if (!frameListeners.contains(listener))
            frameListeners.add(listener);

        display.requestStart();

        Natives.background(false);

        scheduleFrame(listener, 0);
    }

    public void scheduleFrame(FrameListener listener, long delay)
    {
        // Ensure that main loop processes a single message only.
        if (handler.hasMessages(4))
            handler.removeMessages(4);

        if (delay > 0)
            handler.sendEmptyMessageDelayed(4, delay);
        else
            handler.sendEmptyMessage(4);
    }

    public synchronized void removeFrameListener(FrameListener listener)
    {
        frameListeners.remove(listener);
        handler.removeMessages(4, listener);

        // Puts native code in background mode. A result of -1 ends the app; 1 also stops the
        // display and hides the notification; other values leave both running.
        int res = Natives.background(true);

        if (res == -1) {
            finishApp();
            return;
        }
        if (res == 1) {
            display.requestStop();
            NotificationService.setVisible(false);
        }

        // With the list empty, this message reaches LoopCallback's background branch, which from
        // then on reposts itself each second.
        if (hasNoListeners())
            handler.sendEmptyMessage(4);
    }

    void finishApp() {
        LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcastSync(new Intent(App.APP_FINISHED_ACTION));
        AppClass.getInstance().shutdown();
    }

    public boolean isIdle() {
        // Idle means nothing is waiting on the Java side and native code reports every API call
        // handled.
        return requestQueue.size() == 0 && Natives.allApiProcessed();
    }

    boolean runBackgroundFrame() {
        if (display.isRunning())
            display.checkForGps();

        // Input result 1 is neither -2 nor negative. So this only reports the splash and forwards
        // at most one queued request, and its return value is ignored.
        dispatchRequest(1);

        // False when the native background frame returns a negative value; LoopCallback then stops
        // a running display.
        return Natives.backgroundFrame() >= 0;
    }

    public boolean hasNoListeners() {
        return frameListeners.size() == 0;
    }

    public void resetDisplay() {
        if (!display.isRunning())
            return;

        display.requestStop();
        display.requestStart();
    }

    public boolean isDisplayActive() {
        return display.isRunning();
    }
}
