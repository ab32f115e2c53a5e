/*
 * Stand-in for Play services' DriveResourceClient, which no registry serves: files, contents,
 * metadata, queries and change listeners of one account in the local Drive store (see
 * DriveStore). Work is done at the call; its result or failure comes as a completed Task.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class DriveResourceClient {
    private final DriveStore store;

    DriveResourceClient(DriveStore store) {
        this.store = store;
    }

    public Task<DriveFolder> getAppFolder() {
        return run(store::appFolder);
    }

    public Task<DriveContents> createContents() {
        return run(store::newContents);
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changes, DriveContents contents) {
        return run(() -> store.create(parent.getDriveId(), changes, contents));
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return run(() -> store.open(file.getDriveId(), mode));
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changes) {
        return run(() -> {
            store.commit(contents, changes);
            return null;
        });
    }

    public Task<Void> discardContents(DriveContents contents) {
        return run(() -> {
            store.discard(contents);
            return null;
        });
    }

    public Task<Void> delete(DriveResource resource) {
        return run(() -> {
            store.delete(resource.getDriveId());
            return null;
        });
    }

    public Task<Metadata> getMetadata(DriveResource resource) {
        return run(() -> store.metadata(resource.getDriveId()));
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return run(() -> new MetadataBuffer(store.children(folder.getDriveId(), query)));
    }

    public Task<ListenerToken> addChangeListener(DriveResource resource, OnChangeListener listener) {
        return run(() -> store.watch(resource.getDriveId(), listener));
    }

    /** Succeeds with false when the token was already removed. */
    public Task<Boolean> removeChangeListener(ListenerToken token) {
        return Tasks.forResult(DriveStore.unwatch(token));
    }

    private static <T> Task<T> run(Callable<T> work) {
        try {
            return Tasks.forResult(work.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
