/*
 * Stand-in for Play services' Drive Metadata, which no registry serves: the stored title and
 * last-viewed date of a file in the local Drive store (see DriveStore).
 */
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final Date lastViewedByMe;

    Metadata(DriveId driveId, String title, Date lastViewedByMe) {
        this.driveId = driveId;
        this.title = title;
        this.lastViewedByMe = lastViewedByMe;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    /** Null when the file was never given a last-viewed date. */
    public Date getLastViewedByMeDate() {
        return lastViewedByMe == null ? null : new Date(lastViewedByMe.getTime());
    }
}
