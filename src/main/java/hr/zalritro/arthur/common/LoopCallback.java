/*
 * Handles each AppLoop handler message. It runs a foreground frame, or, when no frame listener is
 * registered, a background frame that reposts itself about once per second.
 */
package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import hr.zalritro.arthur.common.services.NotificationService;

class LoopCallback implements Handler.Callback
{
    final AppLoop owner;

    LoopCallback(AppLoop owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Without listeners, every message runs a background frame, whatever its what value.
        if (owner.frameListeners.size() == 0) {
            long start = SystemClock.uptimeMillis();
            if (!owner.runBackgroundFrame()) {
                if (owner.display.isRunning()) {
                    // background frame failed, kill notification
                    owner.display.requestStop();
                    NotificationService.setVisible(false);
                }
            }
            long total = SystemClock.uptimeMillis() - start;

            // Run background code once every second
            owner.handler.sendEmptyMessageDelayed(4, 1000 - total);
        }
        else
        if (msg.what == 4)
            owner.runFrame();
        return true;
    }
}
