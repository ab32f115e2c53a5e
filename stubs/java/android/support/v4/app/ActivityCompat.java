/*
 * Stand-in for the old Android support library's ActivityCompat, which no registry serves:
 * static permission helpers that hand on to the platform Activity calls of the same name.
 * checkSelfPermission is inherited from ContextCompat.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /** Receives the outcome of requestPermissions. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                @NonNull int[] grantResults);
    }

    protected ActivityCompat() {
    }

    /** Asks the user for the permissions; the result goes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always the platform call. The library instead answers by itself below API 23, where
        // Activity has no such method.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
