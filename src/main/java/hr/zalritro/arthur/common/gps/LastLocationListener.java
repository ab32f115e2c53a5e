/*
 * Keeps the latest fix from one LocationManager provider, skipping fixes at (0, 0), together with
 * the uptime when it arrived. It also turns GPS provider enable, disable and status changes into
 * DisplayController status updates. LocationProvider owns one instance per provider and compares
 * their ages.
 */
package hr.zalritro.arthur.common.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

class LastLocationListener implements LocationListener 
{
    final LocationProvider provider;
    
    private long m_fixTime;
    private Location m_bestLoc;

    public LastLocationListener(LocationProvider provider) 
    {
        this.provider = provider;
        m_bestLoc = null;
        m_fixTime = 0;
    }

    public Location getLocation() 
    {
        return m_bestLoc;
    }

    public long getAgeMillis() 
    {
        // Age counts from arrival on the uptime clock, not from the fix's own time; before any fix
        // it equals the whole uptime, since m_fixTime starts at 0.
        return SystemClock.uptimeMillis() - m_fixTime;
    }

    @Override
    public void onLocationChanged(Location loc) 
    {
        if ((loc.getLatitude() == 0) && (loc.getLongitude() == 0)) 
        {
            return; // ignore empty (0, 0) fixes
        }
        m_bestLoc = loc;
        m_fixTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onProviderDisabled(String provider) 
    {
        // Only the GPS provider affects the status; network provider events are ignored here and
        // in the other callbacks.
        if (provider.equals(LocationManager.GPS_PROVIDER)) 
        {
            DisplayController.setGpsStatus(false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) 
    {
        if (provider.equals(LocationManager.GPS_PROVIDER)) 
        {
            DisplayController.setGpsStatus(true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {
        if (provider.equals(LocationManager.GPS_PROVIDER)) 
        {
            // Only OUT_OF_SERVICE counts as off, so a temporarily unavailable provider keeps the
            // status on; going out of service also drops the stored fix.
            final boolean enabled = (status != android.location.LocationProvider.OUT_OF_SERVICE);
            if (!enabled) {
                m_bestLoc = null;
            }
            DisplayController.setGpsStatus(enabled);
        } 
    }
}
