/*
 * Performs the first Drive sync for CloudDrive. After requestSync succeeds, it fetches the app
 * folder, stores it in drive.mAppFolder, reports ACCOUNT_CONNECTED and calls startDriveSync. The
 * folder is stored before startDriveSync runs. A failed folder fetch reports UNDEFINED and is not
 * retried.
 */
package hr.zalritro.arthur.common;

class InitialSyncRunnable implements Runnable
{
    final CloudDrive drive;

    private long backoffMs;

    InitialSyncRunnable(CloudDrive drive) {
        this.drive = drive;
        this.backoffMs = 30 * 1000;
    }

    @Override
    public void run() {
        Logger.debug(drive, "initialSync: begin");
        drive.mDriveClient
                .requestSync()
                .addOnSuccessListener(aVoid -> {
                    Logger.debug(drive, "initialSync: succeeded");
                    drive.mDriveResourceClient
                            .getAppFolder()
                            .addOnSuccessListener(driveFolder -> {
                                Logger.debug(drive, "initialSync.getAppFolder: succeeded");
                                drive.mAppFolder = driveFolder;
                                Natives.setCloudStatus(CloudDrive.ACCOUNT_CONNECTED, "");
                                drive.startDriveSync();
                            })
                            .addOnFailureListener(e -> {
                                Logger.error(drive, "initialSync.getAppFolder: failed", e);
                                Natives.setCloudStatus(CloudDrive.UNDEFINED, "");
                            });
                })
                .addOnFailureListener(e -> {
                    // A failed sync request doubles the wait (60 s after the first failure) and
                    // reposts drive.initialSync. The wait is never reset, because a success ends
                    // the retries.
                    backoffMs *= 2;
                    Logger.warn(drive, String.format("initialSync: failed (backoff time = %s)", backoffMs));
                    drive.mSyncHandler.postDelayed(drive.initialSync, backoffMs);
                });
    }
}
