/*
 * Stand-in for Play services' DriveClient, which no registry serves: requestSync against the
 * local Drive store (see DriveStore), where it only makes sure the account's folders exist.
 */
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    private final DriveStore store;

    DriveClient(DriveStore store) {
        this.store = store;
    }

    public Task<Void> requestSync() {
        try {
            store.sync();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
