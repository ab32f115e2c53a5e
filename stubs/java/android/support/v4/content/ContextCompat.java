/*
 * Stand-in for the old Android support library's ContextCompat, which no registry serves:
 * static helpers that hand on to the platform Context calls of the same name.
 */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    protected ContextCompat() {
    }

    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");
        return context.checkSelfPermission(permission);
    }

    /** All app-specific external storage directories for the given type (null for the root). */
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
