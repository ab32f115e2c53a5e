/*
 * Describes one list row as a permission name plus label and description resource ids. isGranted
 * asks the gate when one is set and otherwise checks the permission itself. The only constructor
 * sets gate to null.
 */
package hr.zalritro.arthur.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

class PermissionItem {
    final String permission;
    final int labelRes;
    final int descriptionRes;
    final PermissionGate gate;

    PermissionItem(String permission, int labelRes, int descriptionRes) {
        this.permission = permission;
        this.labelRes = labelRes;
        this.descriptionRes = descriptionRes;
        this.gate = null;
    }

    boolean isGranted(Context context) {
        if (gate != null)
            return gate.isGranted(context);

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
