/*
 * Receives fused provider callbacks for one ActivityResultHandler. Available location turns the
 * GPS status on, lost availability triggers a fresh settings check without a user prompt, and each
 * result replaces the handler's last fix.
 */
package hr.zalritro.arthur.common.gps;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

class FusedLocationCallback extends LocationCallback
{
    final ActivityResultHandler owner;

    FusedLocationCallback(ActivityResultHandler owner) 
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) 
    {
        if (availability.isLocationAvailable()) 
        {
            DisplayController.setGpsStatus(true);
        } 
        else 
        {
            // Lost availability is not reported as off here; checkSettings decides whether to fall
            // back, report off, or request updates again.
            owner.checkSettings(false);
        }
    }

    @Override
    public void onLocationResult(LocationResult result) 
    {
        // store last received
        owner.lastLocation = result.getLastLocation();
    }
}
