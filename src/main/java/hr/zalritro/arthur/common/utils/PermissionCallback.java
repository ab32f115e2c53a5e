/*
 * Receives permission names and their PackageManager grant results, aligned by index.
 */
package hr.zalritro.arthur.common.utils;

public interface PermissionCallback {
    void onResult(String[] permissions, int[] results);
}
