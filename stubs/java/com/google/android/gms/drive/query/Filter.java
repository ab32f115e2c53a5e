/*
 * Stand-in for Play services' query Filter, which no registry serves: a test on one file's
 * metadata.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
