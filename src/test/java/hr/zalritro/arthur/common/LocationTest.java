package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hr.zalritro.arthur.common.gps.ActivityResultHandler;
import hr.zalritro.arthur.common.gps.DisplayController;
import hr.zalritro.arthur.common.gps.LocationProvider;
import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.host.WindowSystem;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void freshLoop() throws Exception {
        // the sandbox keeps statics between tests
        java.lang.reflect.Field me = AppLoop.class.getDeclaredField("instance");
        me.setAccessible(true);
        me.set(null, null);
    }

    @After
    public void playServicesBack() {
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
    }

    /**
     * Accuracy is always 5, and the elapsed-realtime stamp is the current clock.
     */
    static Location fix(String provider, double lat, double lon, long time, float speed) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    App launch() {
        App a = Start.launch().get();
        WindowSystem.attach(Start.find(a.getWindow().getDecorView(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
        // A hundred frames are enough for the loop to have started location updates.
        Start.runFrames(100);
        return a;
    }

    static Boolean lastStatus() {
        return ShadowNatives.gpsStatuses.get(ShadowNatives.gpsStatuses.size() - 1);
    }

    static ShadowNatives.Location lastSent() {
        return ShadowNatives.locations.get(ShadowNatives.locations.size() - 1);
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Grants location permissions, starts a DisplayController and idles the main looper once.
     */
    DisplayController started() {
        grant();
        DisplayController d = new DisplayController(app);
        d.requestStart();
        idle();
        return d;
    }

    @Test
    public void fixesFromThePlatformReachTheEngine() {
        launch();
        assertTrue(AppLoop.getInstance().display.isRunning());
        assertEquals(Boolean.TRUE, lastStatus());

        shadowOf(lm).simulateLocation(fix("gps", 45.81, 15.98, 1_000_000L, 0));
        Start.runFrames(100);
        // Longitude comes before latitude; heading -10000 is the same value sent while the compass
        // is stopped.
        assertEquals(new ShadowNatives.Location(15.98, 45.81, 1_000_000L, 0, 0, 5, 0, -10000), lastSent());

        GnssStatus.Builder b = new GnssStatus.Builder();
        // Satellites 3 to 5: signal 30 + svid, elevation 40, azimuth 100, all but svid 4 used in
        // the fix.
        for (int svid = 3; svid <= 5; svid++)
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30 + svid, 40, 100, true, true, svid != 4, false, 0, false, 0);
        shadowOf(lm).simulateGnssStatus(b.build());
        idle();
        assertEquals(3, ShadowNatives.satelliteCount);
        assertEquals(3, ShadowNatives.satelliteBatches.get(0).size());
        // The second satellite reads as not used, elevation 40, azimuth 100, svid 4, signal 34.
        assertEquals(new ShadowNatives.Satellite(false, 40, 100, 4, 34), ShadowNatives.satelliteBatches.get(0).get(1));

        AppLoop.getInstance().display.requestStop();
        assertFalse(AppLoop.getInstance().display.isRunning());
        idle();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // A stop is not final: later frames start location again, with exactly one listener.
        Start.runFrames(50);
        assertTrue(AppLoop.getInstance().display.isRunning());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void repeatedFixGetsSyntheticTimesAndGivesUpAfterSixSeconds() {
        DisplayController d = started();
        shadowOf(lm).simulateLocation(fix("gps", 45.81, 15.98, 2_000_000L, 0));
        idle();
        // 8000 ms in 16 ms steps, calling checkForGps every step while the same location stands.
        for (int t = 0; t < 8000; t += 16) {
            d.checkForGps();
            idleFor(16);
        }
        // the fix, then one synthetic time about every 1.8 s, none after 6 s
        List<ShadowNatives.Location> sent = ShadowNatives.locations;
        // The location, then synthetic times near 1.8 s, 3.6 s and 5.4 s; the next, at 7.2 s,
        // would be past six seconds.
        assertEquals(4, sent.size());
        assertEquals(2_000_000L, sent.get(0).time());
        for (int i = 1; i < 4; i++)
            assertEquals(1800, sent.get(i).time() - sent.get(i - 1).time(), 20);
    }

    @Test
    public void fallbackWhenNativeLocationOrNoPlayServicesOrFailedCheck() {
        // Path 0 enables native location, path 1 lacks Play services, path 2 has GPS off in
        // high-accuracy mode; each must end on the network provider alone.
        for (int path = 0; path < 3; path++) {
            ShadowNatives.initialized = true;
            ShadowNatives.nativeLocationEnabled = path == 0;
            GoogleApiAvailability.setStatus(path == 1 ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS);
            if (path == 2) {
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            }
            DisplayController d = started();
            assertEquals("path " + path, 1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
            // Latitude 45 + path tells which path's location was sent.
            shadowOf(lm).simulateLocation(fix("network", 45.0 + path, 15.0, 3_000_000L + path, 0));
            idle();
            d.checkForGps();
            assertEquals(45.0 + path, lastSent().lat(), 1e-9);
            d.requestStop();
            idle();
            // Every pass stops with no listener left, so the next pass starts clean.
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void settingsResolutionWithRequestCode2016() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        App a = launch();
        assertEquals(Boolean.FALSE, lastStatus());

        // the engine asks again, now with the settings screen allowed
        assertTrue(Callback.instance().openUrl("platform-check://open.loc_settings,direct", "7"));
        idle();
        // openUrl answered true and the settings screen was started; its result comes back under
        // 2016.
        assertEquals(2016, shadowOf(a).getNextStartedActivityForResult().requestCode);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Cleared so only the status reported for the result is seen.
        ShadowNatives.gpsStatuses.clear();
        a.onActivityResult(2016, Activity.RESULT_OK, null);
        idle();
        assertEquals("[true]", ShadowNatives.gpsStatuses.toString());
        shadowOf(lm).simulateLocation(fix("gps", 45.81, 15.98, 5_000_000L, 0));
        Start.runFrames(50);
        assertEquals(5_000_000L, lastSent().time());
        // A cancelled settings screen reports GPS as off again.
        a.onActivityResult(2016, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Boolean.FALSE, lastStatus());
    }

    /**
     * Latitude and longitude are equal and the time is always 1, so the location time cannot
     * decide which one wins.
     */
    double best(LocationProvider p, String provider, double lat) {
        shadowOf(lm).simulateLocation(fix(provider, lat, lat, 1, 0));
        idle();
        return p.getBestLocation().getLatitude();
    }

    @Test
    public void fresherFixWinsAndZeroFixesAreIgnored() {
        grant();
        LocationProvider p = new LocationProvider(app);
        p.start();
        assertNull(p.getBestLocation());
        assertEquals(1, best(p, "network", 1), 0);
        assertEquals(2, best(p, "gps", 2), 0);
        // A latitude of 0 is ignored, so the best stays at 2.
        assertEquals(2, best(p, "gps", 0), 0);
        // After 11 s a new network location wins over the older GPS one.
        idleFor(11000);
        assertEquals(4, best(p, "network", 4), 0);
        assertEquals(5, best(p, "gps", 5), 0);
        p.stop();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // the stop runs through without an exception logged
        assertTrue(ShadowLog.getLogsForTag("zalritro").stream().noneMatch(l -> l.throwable != null));
    }

    @Test
    public void compassHeadingWithDeclinationStopsWhenFastAndStartsAgain() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accel);
        shadowOf(sm).addSensor(magnetic);
        DisplayController d = started();
        // Azimuth 90 plus the declination at that place and time is the heading expected.
        float heading = 90 + new GeomagneticField(45.81f, 15.98f, 0, 4_000_000L).getDeclination();
        // Sensor readings come only at steps 0 and 8; between them the heading keeps the first
        // readings.
        for (int i = 0; i <= 8; i++) {
            if (i == 0 || i == 8) // lying flat, magnetic north to the left: azimuth 90
                for (Sensor s : new Sensor[] {accel, magnetic})
                    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s,
                            s == accel ? new float[] {0, 0, 9.81f} : new float[] {-20, 0, -40}).build());
            // fixes 1 to 6 are faster than 10 km/h: the sixth stops the compass, the next slow one starts it
            shadowOf(lm).simulateLocation(fix("gps", 45.81, 15.98, 4_000_000L + i * 1000, i > 0 && i < 7 ? 5 : 0));
            idleFor(1000);
            d.checkForGps();
            // Steps 6 and 7 send -10000: the compass stops at 6, and the slow location at 7
            // restarts it before any new reading.
            assertEquals("fix " + i, i == 6 || i == 7 ? -10000 : heading, lastSent().heading(), 0.01);
            idle();
            assertEquals("fix " + i, i == 6, shadowOf(sm).getListeners().isEmpty());
        }
    }

    @Test
    public void aSettingsRetryBeforeAnyLocationStartIsRefused() throws Exception {
        java.lang.reflect.Field handler = ActivityResultHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        // Clearing the handler singleton leaves no location start behind the retry.
        handler.set(null, null);
        Callback.create();
        grant();
        assertFalse(Callback.instance().openUrl("platform-check://open.loc_settings,direct", "7"));
        assertTrue(ShadowLog.getLogsForTag("zalritro").stream().noneMatch(l -> l.throwable != null));
    }
}
