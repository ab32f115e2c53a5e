/*
 * Stand-in for Play services' DriveFile, which no registry serves: a file of the local Drive
 * store (see DriveStore) and the modes it opens in.
 */
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;
}
