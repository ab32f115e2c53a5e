/*
 * Runs the start, stop and compass requests that DisplayController and OrientationSensor post as
 * messages 43 to 46 to the main-looper Handler, so sensor and location registration happen on that
 * thread. Returning false for other codes leaves them to the Handler's own handling.
 */
package hr.zalritro.arthur.common.gps;

import android.os.Handler;
import android.os.Message;

class GpsMessageHandler implements Handler.Callback
{
    final DisplayController manager;

    GpsMessageHandler(DisplayController manager) 
    {
        this.manager = manager;
    }

    @Override
    public boolean handleMessage(Message msg) 
    {
        switch (msg.what) 
        {
            case 43: // start GPS
                manager.startGps();
                return true;
            case 44: // stop GPS
                manager.stopGps();
                return true;
            case 45: // start compass
                // Compass messages do nothing when there is no sensor object, as with a custom
                // location plugin.
                if (manager.orientation != null) 
                {
                    manager.orientation.start();
                }
                return true;
            case 46: // stop compass
                if (manager.orientation != null) 
                {
                    manager.orientation.stop();
                }
                return true;
            default:
                return false;
        }
    }
}
