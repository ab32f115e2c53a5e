package hr.zalritro.arthur.common.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hr.zalritro.arthur.common.AppResources;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.ColorIds;
import hr.zalritro.arthur.common.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shown when the app doesn't have the required permissions.
 * <p>
 * It shows the permission list and checks every 100ms whether CarLinks::hasCustomLink
 * changed. While it is true we show permissionsMessage instead of the list. When user taps
 * the message we finish().
 * <p>
 * When all permissions in the list are granted the flow is:
 * 1. execute pendingAction if set
 * 2. stop the poller
 * 3. start pendingIntent as a new task, or launch the app if there is none
 * 4. finish()
 */
public class NoPermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created in the constructor so that stop() and run() can always reach it through
     * activity.poller.
     */
    final CarLinkPoller poller;
    private Intent pendingIntent;
    /**
     * Static, so it is shared by every instance and is cleared only after it has run once in
     * proceed().
     */
    private static Runnable pendingAction;

    private static final PermissionItem[] PERMISSIONS = {
            new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, AppResources.locationLabel, AppResources.locationDescription),
    };

    /**
     * Static and shared by all callers, filled from PERMISSIONS.
     */
    private static final ArrayList<PermissionItem> permissionItems = new ArrayList<>(Arrays.asList(PERMISSIONS));


    public NoPermissionsActivity() {
        poller = new CarLinkPoller(this);
    }

    /**
     * Starts the activity.
     * <p>
     * The activity will automatically finish if there are no missing permissions.
     *
     * @param appContext context used to start the activity
     * @param intent     optional - if provided we start this after all permissions have been granted.
     *                   Otherwise we start app's main activity.
     */
    public static void launch(Context appContext, Intent intent) {
        // The caller's intent travels as the "intent" extra and is read back in onCreate.
        Intent noPermissions = new Intent(appContext, NoPermissionsActivity.class);
        noPermissions.putExtra("intent", intent);
        // A Service has no task of its own, so the activity must be started in a new, cleared
        // task.
        if (appContext instanceof Service) {
            noPermissions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        appContext.startActivity(noPermissions);
    }

    /**
     * Returns false at the first item that is not granted. Items that use a gate are checked
     * through that gate.
     */
    boolean allPermissionsGranted() {
        for (PermissionItem item : permissionItems) {
            if (!item.isGranted(this))
                return false;
        }
        return true;
    }

    /**
     * Static variant for callers that have only a Context, not this activity.
     */
    public static boolean hasAllPermissions(Context context) {
        for (PermissionItem item : permissionItems) {
            if (!item.isGranted(context))
                return false;
        }

        return true;
    }

    /**
     * Returns true if the permission was already requested with ActivityCompat.requestPermisions()
     */
    boolean wasRequested(String permission) {
        // The flag is kept per permission name in the private "NoPermissionsActivity" preferences.
        // It stays false until markRequested stores it.
        return getSharedPreferences("NoPermissionsActivity", Context.MODE_PRIVATE).getBoolean(permission, false);
    }

    /**
     * Replaces the whole content view. Tapping anywhere on the layout closes the activity without
     * proceeding.
     */
    final void showPermissionsMessage() {
        TextView textView = new TextView(this);
        textView.setText(AppResources.permissionsMessage);
        textView.setPadding(10, 10, 10, 10);

        LinearLayout layout = new LinearLayout(this);
        // The text fills the screen, so the whole screen reacts to the tap.
        layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        layout.setOnClickListener(clicked -> finish());
    }

    /**
     * apply() writes asynchronously. The in-memory value is visible to wasRequested at once.
     */
    final void markRequested(String permission) {
        SharedPreferences prefs = getSharedPreferences("NoPermissionsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permission, true);
        editor.apply();
    }

    final void showPermissionList() {
        setContentView(ColorIds.permissionsLayout);
        ((TextView) findViewById(ViewIds.messageView)).setText(AppResources.permissionsTitle);
        ((ListView) findViewById(ViewIds.permissionList)).setAdapter(new PermissionListAdapter(this, this, permissionItems));
    }

    /**
     * The order matters. The action runs and is cleared first, so it cannot run twice. The poller
     * stops before finish(), so it cannot redraw a finishing activity.
     */
    final void proceed() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        poller.stop();
        if (pendingIntent != null) {
            // Starts the stored intent as a fresh task and replaces whatever the caller's flags
            // were.
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(pendingIntent);
        } else
            App.launchApp(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null extra leaves pendingIntent null, so proceed() launches the app instead.
        Intent intent = getIntent().getParcelableExtra("intent");
        if (intent != null)
            pendingIntent = intent;
    }

    @Override
    protected void onDestroy() {
        // A tap on the message or Back finishes without proceed(), so the poller stops here too.
        poller.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes the result to the callback stored under requestCode by
        // PermissionRequester.request.
        PermissionRequester.onResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so permissions granted in system settings are noticed on
        // return.
        if (allPermissionsGranted()) {
            proceed();
        } else {
            // Resetting the state forces the poller to redraw on its next run.
            poller.lastState = null;
            poller.run();
        }
    }
}
