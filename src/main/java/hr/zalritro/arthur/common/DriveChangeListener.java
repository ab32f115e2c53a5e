/*
 * Reacts to Drive change events for files registered in CloudDrive.mRegistrations. Only content
 * changes are handled. The changed resource's metadata is fetched asynchronously, and its title is
 * used as the registration key. Titles with no registration are logged and ignored, and a metadata
 * failure is only logged.
 */
package hr.zalritro.arthur.common;

import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.OnChangeListener;

class DriveChangeListener implements OnChangeListener
{
    final CloudDrive drive;

    DriveChangeListener(CloudDrive drive) {
        this.drive = drive;
    }

    @Override
    public void onChange(ChangeEvent changeEvent) {
        if (changeEvent.hasContentChanged()) {
            Logger.debug(drive, "onChange: content has been changed");
            DriveResource resource = changeEvent.getDriveId().asDriveResource();
            drive.mDriveResourceClient.getMetadata(resource)
                    .addOnSuccessListener(metadata -> {
                        String fileKey = metadata.getTitle();
                        if (!drive.mRegistrations.containsKey(fileKey)) {
                            Logger.warn(drive, String.format("onChange: registrations doesn't contain fileKey = %s", fileKey));
                            return;
                        }
                        ChangeRegistration reg = drive.mRegistrations.get(fileKey);
                        // Reports FILE_CHANGED_REMOTELY only when the last-viewed date moved
                        // forward. The new date is stored first, so a repeated event carrying the
                        // same date reports nothing.
                        if (reg.lastViewed.before(metadata.getLastViewedByMeDate())) {
                            reg.lastViewed = metadata.getLastViewedByMeDate();
                            Natives.setCloudStatus(CloudDrive.FILE_CHANGED_REMOTELY, fileKey);
                        }
                    })
                    .addOnFailureListener(e -> Logger.error(drive, "onChange: getMetadata failed", e));
        }
    }
}
