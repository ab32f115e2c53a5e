package hr.zalritro.arthur.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import hr.zalritro.arthur.common.ApiResponder;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.utils.ApiLoopStarter;

/**
 * Receives API intents from other apps and queues them for the engine.
 */
public class APIService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppClass app = AppClass.getInstance();
        // Starts native code if it is not running, since another app may start this service first.
        // A failed init is only logged, and the intent is still handled.
        if (!app.isInitialized() && !app.initNative())
            Logger.warn(this, "native init failed");
        ApiResponder.getInstance().handleIntent(this, intent);
        ApiLoopStarter.start();
        // If the system kills the service, it is not restarted until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
