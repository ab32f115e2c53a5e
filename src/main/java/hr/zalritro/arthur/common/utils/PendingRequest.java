/*
 * Pairs requested permissions with the callback PermissionRequester invokes when results for its
 * request code arrive.
 */
package hr.zalritro.arthur.common.utils;

class PendingRequest {
    final PermissionCallback callback;
    final String[] permissions;

    PendingRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
