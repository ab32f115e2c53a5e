/*
 * Coordinates the phone's location sources, an optional external source from Plugins, and the
 * compass, and pushes one chosen fix at a time to Natives. Start and stop requests are posted as
 * messages 43 and 44 to a main-looper Handler, whose GpsMessageHandler calls startGps and stopGps,
 * so the receivers are touched on that thread. When not running, checkForGps requests a start.
 * Once running, it picks between the phone fix and the external fix, adds a declination-corrected
 * compass heading, filters the timestamp and sends the result. Static helpers report GPS status to
 * Natives and attach a satellite listener suited to the platform version, held in one shared
 * static field.
 */
package hr.zalritro.arthur.common.gps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.plugins.Plugins;

public class DisplayController
{
    /**
     * Both fusedReceiver and orientation are null when a plugin supplies custom location; each use
     * below either checks for null or returns earlier in that case.
     */
    private final ActivityResultHandler fusedReceiver;
    final OrientationSensor orientation;
    
    /**
     * Set by startGps and cleared by requestStop before the stop message is handled, so
     * checkForGps stops pushing at once.
     */
    private boolean running;
    private final TimestampFilter timestampFilter = new TimestampFilter();
    /**
     * Messages 43 to 46 sent through this handler are dispatched by GpsMessageHandler on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new GpsMessageHandler(this));
    /**
     * Holds a GnssStatus.Callback or a GpsStatus.Listener depending on the platform version; typed
     * Object so one field serves both APIs, and static because setGpsStatus is static.
     */
    private static Object gnssCallback; 


    public DisplayController(Context context)
    {
        if (Plugins.getInstance().hasCustomLocation())
        {
            orientation = null;
            fusedReceiver = null;
        }
        else
        {
            this.orientation = new OrientationSensor(context, handler);
            this.fusedReceiver = new ActivityResultHandler(context);
        }
    }

    /**
     * Returns the compass azimuth in degrees, corrected by the magnetic declination at the fix's
     * place and time. It returns -10000 when there is no compass, when an external source has a
     * fix, or when the sensor has no reading.
     */
    private double getHeading(Location location)
    {
        double azimuth;
        float speed;

        if (this.orientation == null) 
        {
            return -10000;
        }

        if (DisplayController.isExternalSource()) return -10000;

        speed = (location.hasSpeed()) ? location.getSpeed() : 0.0f;

        double altitude = location.hasAltitude() ? location.getAltitude() : 0.0f;
        double azimuthMag = this.orientation.getAzimuth(speed);
        azimuth = azimuthMag;
        // -10000 is the shared "no heading" value and must pass through without correction.
        if (azimuthMag != -10000) 
        {
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            float alt = (float) altitude;
            long timeMillis = location.getTime();
            GeomagneticField geomagField = new GeomagneticField(lat, lon, alt, timeMillis);
            // Adding the declination turns the magnetic heading into a true heading. Example:
            // azimuth 358 with declination +4 gives 362, wrapped to 2; azimuth 1 with declination
            // -3 gives -2, wrapped to 358.
            azimuth += geomagField.getDeclination();

            if (azimuth < 0.0d) {
                azimuth += 360.0d;
            } 
            else if (azimuth > 360.0d) {
                azimuth -= 360.0d;
            }
        }

        return azimuth;
    }


    /**
     * Returns the external fix unless it is missing, sits exactly at (0, 0), or is 36 or worse
     * while the phone fix is more than 10% better, or unless the phone fix is too far ahead in
     * time. Example: external 40 and phone 30 gives 30 < 36, so the phone wins; with phone 37 the
     * external fix is kept.
     */
    private Location pickBetter(Location phone, Location ext) 
    {
        if (phone == null) return ext;
        if (ext == null) return phone;

        boolean useExternal = (ext.getLatitude() != 0 || ext.getLongitude() != 0);

        if (useExternal
                && ext.getAccuracy() >= 36.0f 
                && phone.getAccuracy() < (ext.getAccuracy() * 0.9f)) 
        {
            Logger.debug("external location has bad accuracy: external_acc = %.2f, phone_acc = %.2f", ext.getAccuracy(), phone.getAccuracy());
            useExternal = false;
        }
        // The external fix's own time is not read; the plugin's current timestamp plus 5000 is
        // compared with the phone fix time, and a later phone fix wins.
        long curTime = Plugins.getInstance().getTimestamp();
        long phoneTime = phone.getTime();
        long extApproxTime = curTime + 5000;

        if (useExternal && (extApproxTime < phoneTime)) 
        {
            Logger.debug("external has bad timestamp: external_ts = %d, phone_ts = %d", curTime, phoneTime);
            useExternal = false;
        }
        if (useExternal) return ext;
        return phone;
    }

    //
    //  Static methods for location
    //

    public static void setGpsStatus(boolean enabled) 
    {
        // An active external source forces the status to true even when false was requested. The
        // satellite listener is attached only when the phone itself is the source, and it is
        // detached whenever the status goes false.
        if (enabled || isExternalSource()) 
        {
            Logger.debug("Set location status TRUE. Requested: " 
                    + enabled + " External: " + isExternalSource());
            Natives.setGpsStatus(true);
            if (!isExternalSource()) 
            {
                setSatelliteListener(true);
            }
        } 
        else 
        {
            Logger.debug("Set location status FALSE");
            Natives.setGpsStatus(false);
            setSatelliteListener(false);
        }
    }

    public static boolean hasLocationPermission(Context context) 
    {
        // Both fine and coarse location permission must be granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void pushLocation(Location location) 
    {
        float speed = location.hasSpeed() ? location.getSpeed() : 0.0f;
        double altitude = location.hasAltitude() ? location.getAltitude() : 0.0f;
        float heading = (float) getHeading(location);
        // A missing accuracy is reported as 70 m.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 70.0f;

        long time = location.getTime();

        // The filter returns the fix time, a synthetic later time for a repeated fix, or -1 to
        // skip sending; see TimestampFilter.
        time = timestampFilter.filter(time, heading);
        if (time == -1) return;

        Logger.verbose("GPS.setNative: %d | %s", time, location);
        // The bearing comes from the fix and is sent as 0 when missing; the heading is the
        // separate compass value.
        Natives.setLocation(location.getLongitude(),
                location.getLatitude(),
                time,
                speed,
                location.hasBearing() ? location.getBearing() : 0.0f,
                accuracy, 
                altitude, 
                heading);
    }

    //
    // Static
    //
    private static void setSatelliteListener(boolean active) 
    {
        // GpsStatus listeners are used below Android N and GnssStatus callbacks from N on; both
        // are stored in gnssCallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) 
        {
            registerGpsStatusListener(active);
        } 
        else 
        {
            registerGnssCallback(active);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void registerGnssCallback(boolean active) 
    {
        final LocationManager locationManager = AppClass.getInstance().getSystemService(LocationManager.class);

        if (locationManager == null) 
        {
            return;
        }

        if (!active) 
        {
            if (gnssCallback != null) 
            {
                // The callback is unregistered and dropped, so the next activation creates a fresh
                // one.
                locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
            }
            gnssCallback = null;
            return;
        }

        // The callback is created once and registered again on every activation, with a
        // main-looper handler.
        if (gnssCallback == null) 
        {
            gnssCallback = new GnssStatusCallback();
        }
        locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback, new Handler(Looper.getMainLooper()));
    }

    private static void registerGpsStatusListener(boolean active) 
    {
        final LocationManager locationManager = (LocationManager) AppClass.getInstance().getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) 
        {
            return;
        }

        if (!active) 
        {
            if (gnssCallback != null) 
            {
                locationManager.removeGpsStatusListener((GpsStatus.Listener) gnssCallback);
            }
            gnssCallback = null;
            return;
        }

        if (gnssCallback == null) 
        {
            // On each satellite-status event the satellites are iterated twice: once to count
            // them, because Natives receives the count first, then again for one satelliteData
            // call per satellite, followed by endSatellites.
            gnssCallback = (GpsStatus.Listener) event ->
            {
                GpsStatus status;
                int numSats;

                if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) return;

                status = locationManager.getGpsStatus(null);
                numSats = 0;
                for (GpsSatellite sat : status.getSatellites()) 
                {
                    numSats++;
                }
                Natives.startSatellites(numSats);
                for (GpsSatellite sat : status.getSatellites()) 
                {
                    Natives.satelliteData(sat.usedInFix(), sat.getElevation(), sat.getAzimuth(), sat.getPrn(), sat.getSnr());
                }
                Natives.endSatellites();
            };
        }
        locationManager.addGpsStatusListener((GpsStatus.Listener) gnssCallback);
    }

    // Utils    
    private void stopCompass()
    {
        // The compass stop is posted as message 46 instead of being called directly, so it runs on
        // the handler's thread.
        if ((orientation != null) && orientation.isListening())
        {
            handler.sendEmptyMessage(46);
        }
    }

    private static boolean isExternalSource()
    {
        return Plugins.getInstance().hasFix();
    }

    private static boolean isExternalGpsOnly()
    {
        // A fix count of exactly 1 counts as external-GPS-only, which skips the phone location and
        // leaves the phone receivers unstarted.
        return (Plugins.getInstance().getFixCount() == 1);
    }

    final void startGps()
    {
        // With an external source, the plugin interval is set to 1000 and the status to true. If
        // that source is GPS-only, the method marks running and returns without starting the phone
        // receivers or the compass.
        if (isExternalSource())
        {
            Logger.debug(this, "_start: using external source");
            Plugins.getInstance().setInterval(1000);
            DisplayController.setGpsStatus(true);
            if (isExternalGpsOnly())
            {
                running = true;
                return;
            }
        }
        // A second start while running does nothing, so the receivers are not registered twice.
        if (running)
        {
            Logger.warn(this, "_start: GPS already started");
            return;
        }
        // The filter is reset so that time from a previous run is not counted as a gap.
        timestampFilter.reset();
        // With a custom location plugin there is no phone receiver and no compass to start.
        if (fusedReceiver != null)
            fusedReceiver.start();
        if (orientation != null)
            orientation.start();
        running = true;
    }

    final void stopGps()
    {
        // This mirrors startGps: the plugin is refreshed, and with a GPS-only external source the
        // phone receivers are left alone.
        if (isExternalSource())
        {
            Logger.debug(this, "_stop: external source was connected");
            Plugins.getInstance().refresh();
            if (isExternalGpsOnly())
            {
                return;
            }
        }
        if (fusedReceiver != null)
            fusedReceiver.stop();
        if (orientation != null)
            orientation.stop();
    }

    private void pushBestLocation()
    {
        // A custom-location plugin handles location itself, so nothing is pushed from here.
        if(Plugins.getInstance().hasCustomLocation())
            return;

        Location external = null;
        if (isExternalSource())
        {
            external = Plugins.getInstance().getLocation();
        }
        if (external != null)
        {
            // The compass is stopped because getHeading ignores it while an external source has a
            // fix.
            stopCompass();
        }

        Location fusedLoc = null;
        // skip the phone location when the external source is GPS only
        if (!isExternalSource() || !isExternalGpsOnly())
        {
            fusedLoc = fusedReceiver.getLocation(); 
        }

        Location toSend = pickBetter(fusedLoc,external);
        // Nothing is sent when neither source has a fix.
        if (toSend != null) pushLocation(toSend);
    }

    public boolean isRunning()
    {
        return running;
    }

    public void checkForGps()
    {
        // When not running, this only requests a start, so a fix is pushed on a later call.
        if (running)
        {
            pushBestLocation();
        }
        else
        {
            Logger.debug(this, "checkForGps: GPS is not active, starting");
            requestStart();
        }
    }

    public void requestStart()
    {
        Logger.debug(this, "START_GPS");
        // A start that is already queued is not queued again, and startGps itself ignores starts
        // while running.
        if (!handler.hasMessages(43))
        {
            Logger.debug(this, "...really start");
            if (!handler.sendEmptyMessage(43))
            {
                Logger.error(this, "Cannot send START_GPS Message");
            }
        }
    }

    public void requestStop()
    {
        if (!isRunning())
        {
            return;
        }
        // running is cleared here, before the queued stop runs, so checkForGps and a new
        // requestStart see the stopped state at once.
        running = false;
        Logger.debug(this, "STOP_GPS");
        if (!handler.hasMessages(44))
        {
            Logger.debug(this, "...really stop");
            if (!handler.sendEmptyMessage(44))
            {
                Logger.error(this, "Cannot send STOP_GPS Message");
            }
        }
    }

}
