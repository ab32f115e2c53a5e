/*
 * Stand-in for Play services' DriveFolder, which no registry serves: a folder of the local
 * Drive store (see DriveStore); only the app folder exists.
 */
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
