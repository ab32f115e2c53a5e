/*
 * Stand-in for Play services' ChangeEvent, which no registry serves: a change to one file of
 * the local Drive store; content changes come from a commit, others (a delete) do not set it.
 */
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public class ChangeEvent {
    private final DriveId driveId;
    private final boolean contentChanged;

    public ChangeEvent(DriveId driveId, boolean contentChanged) {
        this.driveId = driveId;
        this.contentChanged = contentChanged;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public boolean hasContentChanged() {
        return contentChanged;
    }

    @Override
    public String toString() {
        return "ChangeEvent(" + driveId + ", contentChanged=" + contentChanged + ")";
    }
}
