package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;

import hr.zalritro.arthur.common.carlink.CarLinks;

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
            case "hr.zalritro.dp.common.ask_permission": {
                String[] permissions = intent.getStringArrayExtra("permissions");
                int requestCode = intent.getIntExtra("callback_key", 0);

                ActivityCompat.requestPermissions(app, permissions, requestCode);
            }

            break;
            case "hr.zalritro.dp.common.sleep": {
                Window window = app.getWindow();
                if (window == null) {
                    break;
                }

                boolean sleep = intent.getBooleanExtra("extra", false);

                if (sleep) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            break;
            case "hr.zalritro.dp.common.exit_app":
                AppLoop.peekInstance().finishApp();
                break;
            case "hr.zalritro.dp.common.app_background":
                app.moveTaskToBack(true);
                break;
            case "hr.zalritro.dp.common.app_finished":
                app.finish();
                break;
            case "hr.zalritro.dp.common.splash_finished":
                if (CarLinks.getInstance().getLockedOrientation() == 0) {
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                CarLinks.getInstance().onActivityConfigured(app);
                break;
            case "hr.zalritro.dp.common.goto_url":
                app.startForResult(
                        intent.getParcelableExtra("intent"),
                        (ActivityResultCallback) intent.getSerializableExtra("requestCode")
                );
                break;
        }
    }
}
