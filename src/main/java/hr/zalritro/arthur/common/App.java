/*
 * Hosts the app's rendering surface and connects Android activity events to the app-wide
 * singletons. onCreate checks permissions and native start-up first. It then builds a
 * RelativeLayout holding either an AppView or a GameSurfaceView, registers the local broadcast
 * actions and passes the launch intent to onNewIntent. onResume and onPause pair up: one attaches
 * the surface to CarLinks and registers the connectivity receiver, the other detaches and
 * unregisters them. Orientation and fullscreen are reapplied on resume and on configuration
 * changes.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.gps.ActivityResultHandler;
import hr.zalritro.arthur.common.services.FCMIntentService;
import hr.zalritro.arthur.common.services.NotificationService;
import hr.zalritro.arthur.common.utils.NoPermissionsActivity;
import hr.zalritro.arthur.common.utils.PermissionRequester;

import java.util.Hashtable;

public class App extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private RelativeLayout rootLayout;
    private SurfaceView surfaceView;
    /**
     * Listens only between onResume, which registers it for connectivity changes, and onPause,
     * which unregisters it.
     */
    private NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    BroadcastReceiver actionReceiver = new AppBroadcastReceiver(this);
    /**
     * Callbacks keyed by the request code built in startForResult; each entry is removed once its
     * result arrives.
     */
    private Hashtable<Integer,ActivityResultCallback> pendingResults = new Hashtable<>();

    /**
     * Prefers the rounded vertical dpi, but falls back to densityDpi when ydpi is outside 60..600
     * or too far from it. Example: ydpi 600 with densityDpi 160 gives 10*440/160 = 27.5, above 25,
     * so 160 is returned; ydpi 170 with densityDpi 160 stays 170.
     */
    private static int computeDpi(Display d) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int dpi = Math.round(displayMetrics.ydpi);
        // ydpi values outside this range are not trusted
        if (dpi >= 60 && dpi <= 600) {
            int densityDpi = displayMetrics.densityDpi;
            // if ydpi and the density differ by more than 250%
            // return the density
            if (10.0f * Math.abs(dpi - densityDpi) / densityDpi > 25.0f)
                return densityDpi;
        } else {
            dpi = displayMetrics.densityDpi;
        }

        return dpi;
    }

    public static int getViewDpi(View v) {
        return computeDpi(getDisplay(v));
    }

    /**
     * Window flags change only when CarLinks asks for the special layout; otherwise they are left
     * as they are.
     */
    private void updateFullscreen(int orientation)
    {
        if (!CarLinks.getInstance().needsSpecialLayout())
            return;

        // the resource holds a mask of orientations that are shown without fullscreen
        String sOverride = getString(AppResources.windowedOrientations);
        // Empty or "0" means always fullscreen. Example: with "2", landscape (2) gives 2 & 2 = 2,
        // so fullscreen is cleared, while portrait (1) gives 1 & 2 = 0 and fullscreen is added.
        boolean exitFullscreen = !sOverride.isEmpty() && !sOverride.equals("0") &&
                (orientation & Integer.parseInt(sOverride)) != 0;
        if (exitFullscreen)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void launchApp(Context context) {
        startIntent(context, AppClass.getInstance().getLaunchIntent());
    }

    /**
     * Changes the flags of the given intent so it starts in a fresh task that replaces any
     * existing one; plugins see the intent before it is started.
     */
    public static void startIntent(Context context, Intent i) {
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Plugins.getInstance().sendIntent(i);
        context.startActivity(i);
    }

    public static Display getDisplay(View v) {
        return ViewCompat.getDisplay(v);
    }

    private static String versionCode = "";
    private static String versionName = "";

    public static String getVersionCode(Context context) {
        loadVersionInfo(context);
        return versionCode;
    }

    public static String getVersionName(Context context) {
        loadVersionInfo(context);
        return versionName;
    }

    /**
     * The lookup is skipped only when both cached strings are non-empty. After the failure path
     * versionName stays empty, so every later call queries the package manager again.
     */
    private static void loadVersionInfo(Context context) {
        if (versionCode.length() != 0 && versionName.length() != 0)
            return;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = Integer.toString(pi.versionCode);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "0";
            versionName = "";
        }
    }

    public static String getAppGroup() {
        return AppClass.getInstance().getAppGroup();
    }

    public static String getAppTitle() {
        return AppClass.getInstance().getAppTitle();
    }

    /**
     * actionReceiver is registered on the local broadcast bus here and unregistered in onDestroy.
     */
    private void registerReceivers() {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(App.APP_FINISHED_ACTION);
        actionFilter.addAction(App.SPLASH_FINISHED_ACTION);
        actionFilter.addAction(App.APP_BACKGROUND_ACTION);
        actionFilter.addAction(App.EXIT_APP_ACTION);
        actionFilter.addAction(App.REQUEST_PERMISSION_ACTION);
        actionFilter.addAction(App.SLEEP_ACTION);
        actionFilter.addAction(App.GOTO_URL_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, actionFilter);
    }

    /**
     * An orientation locked by CarLinks forces that orientation and its fullscreen state;
     * otherwise the user's choice is allowed and fullscreen follows the current configuration.
     */
    private void applyOrientation() {
        CarLinks links = CarLinks.getInstance();
        int lockedOrientation = links.getLockedOrientation();
        if (lockedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            updateFullscreen(Configuration.ORIENTATION_LANDSCAPE);
        } else if (lockedOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            updateFullscreen(Configuration.ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            updateFullscreen(getResources().getConfiguration().orientation);
        }
    }

    public void startForResult(Intent intent, ActivityResultCallback cb) {
        // The mask keeps bits 0–3 and 8–15, so the code fits in 16 bits and can never be 2016
        // (0x07E0), whose bits 5–7 it clears. Two requests in the same masked slot share a key,
        // and the later callback replaces the earlier one.
        int reqCode = ((int)System.currentTimeMillis()) & 0xff0f;
        pendingResults.put(reqCode, cb);
        startActivityForResult(intent,reqCode);
    }

    /**
     * The returned layout is already the content view and becomes the parent of the surface view.
     */
    protected RelativeLayout createLayout() {
        RelativeLayout result = new RelativeLayout(this);
        setContentView(result);
        return result;
    }

    /**
     * Only an MGLSurfaceView gets a queued resize; other surfaces just have orientation and
     * fullscreen reapplied.
     */
    public void resumeRendering() {
        applyOrientation();
        if (surfaceView instanceof MGLSurfaceView)
            ((MGLSurfaceView)surfaceView).queueResize();
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2016 goes to ActivityResultHandler and bypasses the pending-callback table.
        if (requestCode == 2016) {
            ActivityResultHandler.onActivityResult(requestCode, resultCode);
            return;
        }
        if (pendingResults.containsKey(requestCode)) {
            // The callback runs once and is then removed, so a repeated result with the same code
            // is ignored.
            pendingResults.get(requestCode).onActivityResult(requestCode, resultCode, data);
            pendingResults.remove(requestCode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(this, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        updateFullscreen(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(this, "onCreate()");
        super.onCreate(savedInstanceState);

        // Without all permissions, the original intent goes to NoPermissionsActivity and this
        // activity finishes before any native or view setup.
        if (!NoPermissionsActivity.hasAllPermissions(this)) {
            NoPermissionsActivity.launch(this,getIntent());
            finish();
            return;
        }
        // shutdown kills the process, so nothing below runs on failure.
        if (!AppClass.getInstance().initNative()) {
            AppClass.getInstance().shutdown();
            return;
        }
        applyOrientation();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootLayout = createLayout();
        surfaceView = Natives.useAppView() ? new AppView(this) : new GameSurfaceView(this);

        rootLayout.addView(surfaceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        NetworkStateReceiver.updateNetworkState(this);
        ApiResponder.ensureInstance();
        registerReceivers();

        Plugins plugins = Plugins.getInstance();
        plugins.onActivityCreated(this);
        // The hardware volume keys then control the audio stream chosen by the plugins.
        setVolumeControlStream(plugins.getAudioStream());

        BillingManager.instance().attachActivity(this);

        // The launch intent gets the same FCM and plugin handling as intents that arrive later.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        Logger.debug(this, "onDestroy()");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        Plugins.getInstance().onActivityDestroyed(this);
        BillingManager.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a car link is connected, Back is consumed and does not close the activity.
        if (CarLinks.getInstance().isCurrentConnected() && keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        Logger.warn("App: onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (FCMIntentService.hasMessageData(intent))
            FCMIntentService.processIntent(intent);
        Plugins.getInstance().receiveIntent(intent);
    }

    @Override
    public void onPause() {
        Logger.debug(this, "onPause()");
        super.onPause();
        CarLinks.getInstance().detachSurface(surfaceView);
        Plugins.getInstance().onActivityPaused(this);
        // unregisterReceiver throws when the receiver is not registered; the error is logged and
        // pausing continues.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            Logger.error(this, "onPause unregisterReceiver", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequester.onResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        Logger.debug(this, "onResume()");
        super.onResume();
        Plugins.getInstance().onActivityResumed(this);
        CarLinks.getInstance().attachSurface(surfaceView);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        resumeRendering();
    }

    @Override
    public void onStart() {
        Logger.debug(this, "onStart()");
        // The notification service is hidden while the activity is started; onStop shows it only
        // if the display loop is active.
        NotificationService.setVisible(false);
        Plugins.getInstance().onActivityStarted(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.debug(this, "onStop()");
        Plugins.getInstance().onActivityStopped(this);
        NotificationService.setVisible(AppLoop.peekInstance().isDisplayActive());
        super.onStop();
    }

    /**
     * Actions of the local broadcasts that registerReceivers subscribes actionReceiver to.
     */
    public static final String APP_FINISHED_ACTION = "hr.zalritro.dp.common.app_finished";
    public static final String SPLASH_FINISHED_ACTION = "hr.zalritro.dp.common.splash_finished";
    public static final String APP_BACKGROUND_ACTION = "hr.zalritro.dp.common.app_background";
    public static final String EXIT_APP_ACTION = "hr.zalritro.dp.common.exit_app";
    public static final String REQUEST_PERMISSION_ACTION = "hr.zalritro.dp.common.ask_permission";
    public static final String SLEEP_ACTION = "hr.zalritro.dp.common.sleep";
    public static final String GOTO_URL_ACTION = "hr.zalritro.dp.common.goto_url";
}
