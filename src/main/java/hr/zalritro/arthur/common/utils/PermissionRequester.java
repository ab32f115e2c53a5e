/*
 * Issues runtime permission requests and routes their results to callbacks by request code.
 * request() and requestBroadcast() first check the permissions. If all are granted the callback
 * runs at once with those results; otherwise a PendingRequest is stored under a fresh code.
 * request() passes that code to ActivityCompat, while requestBroadcast() puts it in a local
 * broadcast for a receiver to act on. The handling activity must forward
 * onRequestPermissionsResult to onResult(), which runs the stored callback and drops the entry.
 * All state is static and shared.
 */
package hr.zalritro.arthur.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Logger;

import java.util.Arrays;

public class PermissionRequester {
    /**
     * Last code handed out. Codes run from 1 to Short.MAX_VALUE, then wrap back to 1.
     */
    private static short lastRequestCode;
    static SparseArray<PendingRequest> pending = new SparseArray<>();

    /**
     * Example: at 32767 the counter is reset to 0 and 1 is returned, so 0 is never produced, and
     * requestOrDefer uses 0 to mean nothing was stored.
     */
    private static int nextRequestCode() {
        if (lastRequestCode == Short.MAX_VALUE) {
            lastRequestCode = 0;
        }
        return ++lastRequestCode;
    }

    /**
     * Call this from ActivityCompat.OnRequestPermissionsResultCallback::onRequestPermissionsResult
     */
    public static void onResult(int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest request = pending.get(requestCode);
        if (request == null) {
            Logger.debug("onRequestPermissionsResult: callback not found, code: " + requestCode);
            Logger.debug("onRequestPermissionsResult: permissions: " + TextUtils.join(",", permissions));
        } else {
            if (grantResults.length == 0) {
                // no results: report every requested permission as denied
                int[] denied = new int[request.permissions.length];
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                request.callback.onResult(request.permissions, denied);
            } else {
                request.callback.onResult(permissions, grantResults);
            }

            // The entry is removed after the callback runs, so a repeated result for the same code
            // only reaches the logging branch.
            pending.remove(requestCode);
        }
    }

    /**
     * Call this to request permissions from context which must be activity
     */
    public static void request(Activity activity, String[] permissions, PermissionCallback callback) {
        int[] results = new int[permissions.length];
        // checkPermissions fills results on both paths, but they are delivered only when every
        // permission is already granted.
        if (checkPermissions(activity, permissions, results)) {
            callback.onResult(permissions, results);
        } else {
            int code = nextRequestCode();
            pending.put(code, new PendingRequest(permissions, callback));
            ActivityCompat.requestPermissions(activity, permissions, code);
        }
    }

    /**
     * Call this to request permissions from context which might not be activity
     */
    public static void requestBroadcast(Context context, String[] permissions, PermissionCallback callback) {
        // A zero code means the callback already ran because everything was granted, so no
        // broadcast is sent.
        int requestCode = requestOrDefer(context, permissions, callback);
        if (requestCode != 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(App.REQUEST_PERMISSION_ACTION)
                    .putExtra("permissions", permissions)
                    .putExtra("callback_key", requestCode)
            );
        }
    }

    /**
     * Checks whether the accounts and phone state permissions are granted
     */
    public static boolean hasAllPermissions(Context context) {
        String[] permissions = new String[]{
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE
        };

        // These initial values are overwritten by checkPermissions, and only the boolean is
        // returned.
        int[] results = new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        return checkPermissions(context, permissions, results);
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first missing permission. An empty array counts as all granted.
     */
    public static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkPermissions(Context context, String[] permissions, int[] results) {
        boolean hasAllPermission = true;
        // Unlike allGranted, the loop visits every permission so that results is filled
        // completely. results must be at least as long as permissions, and empty input returns
        // true.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            results[i] = ContextCompat.checkSelfPermission(context, perm);
            hasAllPermission &= results[i] == PackageManager.PERMISSION_GRANTED;
        }
        return hasAllPermission;
    }

    /**
     * Returns 0 when the callback already ran, or else the code under which the request was
     * stored.
     */
    private static int requestOrDefer(Context context, String[] permissions, PermissionCallback callback) {
        int[] results = new int[permissions.length];
        if (checkPermissions(context, permissions, results)) {
            callback.onResult(permissions, results);
            return 0;
        } else {
            int code = PermissionRequester.nextRequestCode();
            pending.put(code, new PendingRequest(permissions, callback));
            return code;
        }
    }
}
