/*
 * Requests a Drive sync and then reposts drive.driveRequestSync on drive.mSyncHandler after
 * backoffMs, so syncing repeats on success and on failure.
 */
package hr.zalritro.arthur.common;

class DriveRequestSyncRunnable implements Runnable
{
    final CloudDrive drive;

    private long backoffMs;

    DriveRequestSyncRunnable(CloudDrive drive) {
        this.drive = drive;
        this.backoffMs = 30 * 1000;
    }

    @Override
    public void run() {
        Logger.verbose(drive, "driveRequestSync.begin");
        drive.mDriveClient
                .requestSync()
                .addOnSuccessListener(aVoid -> {
                    backoffMs = 30 * 1000;
                    Logger.debug(drive, "driveRequestSync: succeeded");
                    drive.mSyncHandler.postDelayed(drive.driveRequestSync, backoffMs);
                })
                .addOnFailureListener(e -> {
                    // Each failure doubles the wait from the 30 s base (60 s, 120 s, 240 s), and a
                    // success resets it to 30 s.
                    backoffMs *= 2;
                    Logger.warn(drive, String.format("driveRequestSync: failed (backoff time = %s)", backoffMs));
                    drive.mSyncHandler.postDelayed(drive.driveRequestSync, backoffMs);
                });
    }
}
