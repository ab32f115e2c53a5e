/*
 * Stand-in for Play services' DriveResource, which no registry serves: a file or folder of the
 * local Drive store (see DriveStore), known by its DriveId.
 */
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
