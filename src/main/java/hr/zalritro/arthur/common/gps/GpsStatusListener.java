/*
 * Maps the GpsStatus start and stop events seen by the fallback LocationProvider onto
 * DisplayController.setGpsStatus.
 */
package hr.zalritro.arthur.common.gps;

import android.location.GpsStatus;

import hr.zalritro.arthur.common.Logger;

class GpsStatusListener implements GpsStatus.Listener
{
    final LocationProvider provider;

    GpsStatusListener(LocationProvider provider) 
    {
        this.provider = provider;
    }

    @Override
    public void onGpsStatusChanged(int event) 
    {
        boolean started = false;

        switch (event) 
        {
            case GpsStatus.GPS_EVENT_STARTED:
                started = true;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                started = false;
                break;
            // A first fix is only logged and then falls through to the default return, so it
            // leaves the status unchanged, like any other event.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Logger.debug(provider, "first fix");  
            default:
                return;
        }
        DisplayController.setGpsStatus(started);
    }
}
