/*
 * Custom grant check and access request that PermissionItem uses instead of a runtime permission
 * check.
 */
package hr.zalritro.arthur.common.utils;

import android.content.Context;

public interface PermissionGate {
    boolean isGranted(Context context);

    void requestAccess(Context context, Runnable whenGranted);
}
