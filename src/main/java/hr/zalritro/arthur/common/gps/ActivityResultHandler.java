/*
 * Drives phone location updates through the fused location provider, and falls back to a
 * LocationManager-based LocationProvider when native location is enabled, when Google Play
 * services are unavailable, or when the settings check fails while permission and GPS are on.
 * start picks the path. checkSettings asks the settings client whether the high-accuracy request
 * can be met, and then requests updates, starts the fallback, asks the user to resolve the
 * settings, or reports GPS off through DisplayController.setGpsStatus. Fixes arrive in
 * FusedLocationCallback, which stores them in lastLocation, and getLocation returns either that
 * value or the fallback's best fix. A static weak reference to the newest instance lets
 * onActivityResult and retryStart reach it without keeping it alive.
 */
package hr.zalritro.arthur.common.gps;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

import java.lang.ref.WeakReference;

public class ActivityResultHandler
{
    /** 
     * Last created receiver for the fused location API
     */
    private static WeakReference<ActivityResultHandler> instance;

    private final Context context;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    /**
     * Cached result of Natives.isNativeLocationEnabled, read only once Natives reports itself
     * initialized, so it stays false until then and start tries the read again.
     */
    private boolean nativeEnabled;
    /**
     * Package-private so FusedLocationCallback can write each fused fix here; it is null until the
     * first result arrives.
     */
    Location lastLocation;
    /**
     * Set when the fallback path starts and cleared by start before the fused path is chosen; stop
     * and getLocation branch on whether it is set.
     */
    private LocationProvider fallbackReceiver;

    public ActivityResultHandler(Context context) 
    {
        this.locationCallback = new FusedLocationCallback(this);
        this.context = context;
        this.locationRequest = new LocationRequest();
        // The request asks for an update every 1000 ms, accepts updates as often as every 500 ms,
        // and uses high accuracy; the same request object is used both for the settings check and
        // for the real updates.
        this.locationRequest.setInterval(1000);
        this.locationRequest.setFastestInterval(500);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Natives may not be ready at construction time; start reads the flag again later if it is
        // still false here.
        if (Natives.initialized()) 
        {
            this.nativeEnabled = Natives.isNativeLocationEnabled();
        }

        // Each new handler replaces the static reference, so the static entry points only reach
        // the newest one.
        instance = new WeakReference<>(this);
    }

    /**
     * Handles the result of the location settings resolution (request code 2016)
     */
    public static void onActivityResult(int requestCode, int resultCode) 
    {
        // Only the settings-resolution request started in checkSettings is handled; any other
        // request code returns at once.
        switch (requestCode) 
        {
            case 2016:
                break;
            default: return;
        }

        ActivityResultHandler rcv;
        // The weak reference may have been cleared while the settings dialog was showing, and then
        // nothing can be started; the log text separates "never created" from "collected".
        if (instance == null || (rcv = instance.get()) == null) 
        {
            Logger.error("onActivityResult : FusedGpsReceiver died" + 
                    ((instance == null) ? "!" : " - weak reference is null!"));
            return;
        }
        // The user accepted the settings change, so updates are requested directly without another
        // settings check.
        if (resultCode == Activity.RESULT_OK) 
        {
            Logger.error("onActivityResult : RESULT_OK - starting location updates");
            rcv.requestLocationUpdates();
        } 
        else 
        {
            Logger.error("onActivityResult : result: " + resultCode + " - no location updates");
            DisplayController.setGpsStatus(false);
        }
    }

    /**
     * Checks the location settings and, if allowed, asks the user
     * to resolve them
     */
    final void checkSettings(boolean requestSettings) 
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(context);
        // The check runs asynchronously, and the listener below runs when the settings client
        // answers.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(task1 ->
        {
            try 
            {
                // getResult rethrows a failed check as ApiException, so every unmet setting lands
                // in the catch block.
                task1.getResult(ApiException.class);
                requestLocationUpdates();
            } 
            catch (ApiException exception) 
            {
                // Use the LocationManager fallback if permission is granted and GPS is enabled
                if (DisplayController.hasLocationPermission(AppClass.getInstance()) &&
                        Callback.isGpsLocationEnabled(AppClass.getInstance())) 
                {
                    startFallback();
                    return;
                }

                switch (exception.getStatusCode()) 
                {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The resolution dialog is shown only when the caller allows it
                        // (retryStart passes true; start and FusedLocationCallback pass false) and
                        // an activity is in front. Its result comes back through onActivityResult
                        // with the same code.
                        if (requestSettings && AppClass.getInstance().getCurrentActivity() != null) 
                        {
                            try 
                            {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(AppClass.getInstance().getCurrentActivity(), 2016);
                            } 
                            catch (IntentSender.SendIntentException sendEx) 
                            {
                                // Ignore the error.
                            }
                            // The status is left unchanged both when the dialog was started and
                            // when sending it failed; onActivityResult sets the status once the
                            // user answers.
                            return;
                        } 
                        Logger.warn(ActivityResultHandler.this, "RESOLUTION_REQUIRED but UI is not available!");
                        DisplayController.setGpsStatus(false);
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Logger.error(this, "checkLocationAvailability - location is not available");
                        DisplayController.setGpsStatus(false);
                        break;
                    default:
                        Logger.error(ActivityResultHandler.this, "checkLocationAvailability - other API error");
                        Logger.error(ActivityResultHandler.this, exception.getLocalizedMessage());
                        DisplayController.setGpsStatus(false);
                }
            }
        });
    }
    
    private void requestLocationUpdates() 
    {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);

        // Callbacks run on the main looper, so FusedLocationCallback writes lastLocation on the
        // main thread.
        Task<Void> task = client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        task.addOnCompleteListener(task1 ->
        {
            try 
            {
                // The status turns true only after the provider confirms the request; a failure is
                // logged and reported as GPS off.
                task1.getResult(Exception.class);
                DisplayController.setGpsStatus(true);
            } 
            catch (Exception ex) 
            {
                Logger.error(this, ex.getMessage());
                DisplayController.setGpsStatus(false);
            }
        });
    }

    private void startFallback()
    {
        // The fallback is created once and reused, so repeated starts register the same listener
        // objects again.
        if (fallbackReceiver == null) 
        {
            fallbackReceiver = new LocationProvider(context);
        }
        fallbackReceiver.start();
    }

    public void start() 
    {
        // Natives may have become ready since construction; once the flag is true it is never read
        // again.
        if (!nativeEnabled && Natives.initialized()) 
        {
            nativeEnabled = Natives.isNativeLocationEnabled();
        }

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(context);      
        boolean googleEnabled = status == ConnectionResult.SUCCESS;

        //
        // Use the LocationManager fallback when native location is enabled
        // or Google Play services are not available
        //
        if (nativeEnabled || !googleEnabled)
        {
            startFallback();
            return;
        }

        // Dropping the fallback makes stop and getLocation use the fused client from here on.
        fallbackReceiver = null;
        if (!DisplayController.hasLocationPermission(context)) 
        {
            DisplayController.setGpsStatus(false);
            return;
        }
        // A plain start never shows the resolution dialog; only retryStart may prompt the user.
        checkSettings(false);
    }

    public void stop() 
    {
        // Only one path is stopped: the fallback if it is set, otherwise the fused updates.
        if (fallbackReceiver != null)
        {
            fallbackReceiver.stop();
            return;
        }
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
    }

    public Location getLocation() 
    {
        // On the fallback path the best fix is fetched fresh on each call; on the fused path the
        // last value stored by FusedLocationCallback is returned, which may be null.
        if (fallbackReceiver != null) lastLocation = fallbackReceiver.getBestLocation();
        return lastLocation;
    }

    public static boolean retryStart() 
    {
        // Returns false when no handler is alive or native location is in use, because neither
        // case has a settings check to retry. Otherwise it checks again with the user prompt
        // allowed and returns true.
        ActivityResultHandler rcv = instance != null ? instance.get() : null;
        if (rcv == null) return false;
        if (rcv.nativeEnabled) return false;            
        rcv.checkSettings(true);
        return true;
    }

}
