package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;

import hr.zalritro.arthur.common.carlink.CarLinks;

/**
 * Runs App-level actions sent by broadcast. Intents without an action, or with an unknown one, are
 * ignored.
 */
class AppBroadcastReceiver extends BroadcastReceiver {
    final App app;

    AppBroadcastReceiver(App app) {
        this.app = app;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        switch (action) {
            case App.REQUEST_PERMISSION_ACTION: {
                String[] permissions = intent.getStringArrayExtra("permissions");
                // A missing callback_key extra becomes request code 0.
                int requestCode = intent.getIntExtra("callback_key", 0);

                ActivityCompat.requestPermissions(app, permissions, requestCode);
            }

            break;
            case App.SLEEP_ACTION: {
                // Without a window the flag change is skipped.
                Window window = app.getWindow();
                if (window == null) {
                    break;
                }

                // True lets the screen sleep. False or a missing extra keeps it on.
                boolean sleep = intent.getBooleanExtra("extra", false);

                if (sleep) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            break;
            case App.EXIT_APP_ACTION:
                AppLoop.peekInstance().finishApp();
                break;
            case App.APP_BACKGROUND_ACTION:
                app.moveTaskToBack(true);
                break;
            case App.APP_FINISHED_ACTION:
                app.finish();
                break;
            case App.SPLASH_FINISHED_ACTION:
                // Orientation is handed back to the user only when no link has locked it.
                if (CarLinks.getInstance().getLockedOrientation() == Configuration.ORIENTATION_UNDEFINED) {
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                CarLinks.getInstance().onActivityConfigured(app);
                break;
            case App.GOTO_URL_ACTION:
                // The callback comes in the "requestCode" extra and must be an
                // ActivityResultCallback, or the cast throws.
                app.startForResult(
                        intent.getParcelableExtra("intent"),
                        (ActivityResultCallback) intent.getSerializableExtra("requestCode")
                );
                break;
        }
    }
}
