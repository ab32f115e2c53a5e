/*
 * Stand-in for Play services' DriveId, which no registry serves: the id of a file or folder in
 * the local Drive store (see DriveStore).
 */
package com.google.android.gms.drive;

public final class DriveId {
    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    String getResourceId() {
        return resourceId;
    }

    boolean isFolder() {
        return DriveStore.APP_FOLDER.equals(resourceId);
    }

    public DriveResource asDriveResource() {
        return () -> this;
    }

    public DriveFile asDriveFile() {
        if (isFolder())
            throw new IllegalStateException("not a file: " + resourceId);
        return () -> this;
    }

    DriveFolder asDriveFolder() {
        if (!isFolder())
            throw new IllegalStateException("not a folder: " + resourceId);
        return () -> this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId(" + resourceId + ")";
    }
}
