/*
 * Local store behind the Drive stand-ins (Play services' Drive is a server no registry serves).
 * Each account's files live on this machine under
 *   <root>/<account name>/appfolder/<id>.data   the file's contents
 *   <root>/<account name>/appfolder/<id>.meta   its metadata (java.util.Properties: title,
 *                                              mimeType, pinned, lastViewedByMe, created in ms)
 * where <root> is the folder named by the system property "drive.standin.dir", or else
 * <files dir>/drive-standin. Open write contents are kept in <root>/<account name>/pending/.
 * Change listeners are kept for the whole process, so a change made through any client of the
 * same account (e.g. a second DriveResourceClient standing for another device) reaches every
 * listener on that file, on the main looper.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class DriveStore {
    static final String ROOT_PROPERTY = "drive.standin.dir";
    static final String APP_FOLDER = "appfolder";
    /** Status code for a file or folder that does not exist. */
    static final int RESOURCE_NOT_AVAILABLE = 1502;

    /** Every change listener in the process; guarded by DriveStore.class. */
    private static final List<Watch> watches = new ArrayList<>();

    private final File accountDir;

    private DriveStore(File accountDir) {
        this.accountDir = accountDir;
    }

    static DriveStore forAccount(Context context, String accountName) {
        if (accountName == null || accountName.isEmpty())
            throw new IllegalArgumentException("account has no name");
        String rootPath = System.getProperty(ROOT_PROPERTY);
        File root = rootPath != null ? new File(rootPath) : new File(context.getFilesDir(), "drive-standin");
        String safeName = accountName.replaceAll("[^A-Za-z0-9@._+-]", "_");
        if (safeName.startsWith("."))
            safeName = "_" + safeName.substring(1);
        return new DriveStore(new File(root, safeName));
    }

    private File folderDir() {
        return new File(accountDir, APP_FOLDER);
    }

    private File dataFile(String id) {
        return new File(folderDir(), id + ".data");
    }

    private File metaFile(String id) {
        return new File(folderDir(), id + ".meta");
    }

    /** Makes sure the account's folders exist; this is all a sync needs for a local store. */
    void sync() throws IOException {
        synchronized (DriveStore.class) {
            mkdirs(folderDir());
            mkdirs(new File(accountDir, "pending"));
        }
    }

    DriveFolder appFolder() throws IOException {
        sync();
        return new DriveId(APP_FOLDER).asDriveFolder();
    }

    DriveContents newContents() throws IOException {
        sync();
        File pending = new File(new File(accountDir, "pending"), UUID.randomUUID() + ".tmp");
        if (!pending.createNewFile())
            throw new IOException("cannot create " + pending);
        return new DriveContents(null, DriveFile.MODE_WRITE_ONLY, pending);
    }

    DriveContents open(DriveId id, int mode) throws IOException, ApiException {
        synchronized (DriveStore.class) {
            if (id.isFolder() || !metaFile(id.getResourceId()).isFile())
                throw notFound(id);
            if (mode == DriveFile.MODE_READ_ONLY)
                return new DriveContents(id, mode, dataFile(id.getResourceId()));
        }
        // Play services also opens MODE_READ_WRITE; this stub rejects it.
        if (mode != DriveFile.MODE_WRITE_ONLY)
            throw new IllegalArgumentException("unsupported mode " + mode);
        DriveContents fresh = newContents();
        return new DriveContents(id, mode, fresh.file);
    }

    DriveFile create(DriveId folder, MetadataChangeSet changes, DriveContents contents)
            throws IOException, ApiException {
        if (!folder.isFolder())
            throw notFound(folder);
        if (contents.driveId != null || contents.mode != DriveFile.MODE_WRITE_ONLY)
            throw new IllegalArgumentException("contents must come from createContents");
        if (!contents.close())
            throw new IllegalStateException("contents were already committed or discarded");
        String id = UUID.randomUUID().toString();
        synchronized (DriveStore.class) {
            mkdirs(folderDir());
            Properties meta = new Properties();
            meta.setProperty("title", "Untitled");
            meta.setProperty("created", Long.toString(System.currentTimeMillis()));
            apply(meta, changes);
            Files.move(contents.file.toPath(), dataFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
            writeMeta(id, meta);
        }
        return new DriveId(id).asDriveFile();
    }

    void commit(DriveContents contents, MetadataChangeSet changes) throws IOException, ApiException {
        if (contents.driveId == null || contents.mode != DriveFile.MODE_WRITE_ONLY)
            throw new IllegalArgumentException("only contents opened for writing can be committed");
        if (!contents.close())
            throw new IllegalStateException("contents were already committed or discarded");
        String id = contents.driveId.getResourceId();
        synchronized (DriveStore.class) {
            if (!metaFile(id).isFile()) {
                Files.deleteIfExists(contents.file.toPath());
                throw notFound(contents.driveId);
            }
            Properties meta = readMeta(id);
            apply(meta, changes);
            Files.move(contents.file.toPath(), dataFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
            writeMeta(id, meta);
        }
        notifyChange(contents.driveId, true);
    }

    void discard(DriveContents contents) throws IOException {
        if (!contents.close())
            throw new IllegalStateException("contents were already committed or discarded");
        if (contents.mode == DriveFile.MODE_WRITE_ONLY)
            Files.deleteIfExists(contents.file.toPath());
    }

    Metadata metadata(DriveId id) throws IOException, ApiException {
        synchronized (DriveStore.class) {
            if (id.isFolder()) {
                if (!folderDir().isDirectory())
                    throw notFound(id);
                return new Metadata(id, "App Folder", null);
            }
            if (!metaFile(id.getResourceId()).isFile())
                throw notFound(id);
            return toMetadata(id.getResourceId(), readMeta(id.getResourceId()));
        }
    }

    /** Files of the folder that match the query, oldest first. */
    List<Metadata> children(DriveId folder, Query query) throws IOException, ApiException {
        if (!folder.isFolder())
            throw notFound(folder);
        List<Properties> metas = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        synchronized (DriveStore.class) {
            File[] files = folderDir().listFiles((dir, name) -> name.endsWith(".meta"));
            if (files == null)
                throw notFound(folder);
            for (File f : files) {
                String id = f.getName().substring(0, f.getName().length() - ".meta".length());
                ids.add(id);
                metas.add(readMeta(id));
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++)
            order.add(i);
        order.sort((a, b) -> {
            int byTime = Long.compare(longOf(metas.get(a), "created"), longOf(metas.get(b), "created"));
            return byTime != 0 ? byTime : ids.get(a).compareTo(ids.get(b));
        });
        List<Metadata> result = new ArrayList<>();
        for (int i : order) {
            Metadata m = toMetadata(ids.get(i), metas.get(i));
            if (query == null || query.matches(m))
                result.add(m);
        }
        return result;
    }

    void delete(DriveId id) throws IOException, ApiException {
        if (id.isFolder())
            throw new IllegalArgumentException("the app folder cannot be deleted");
        synchronized (DriveStore.class) {
            if (!metaFile(id.getResourceId()).isFile())
                throw notFound(id);
            Files.delete(metaFile(id.getResourceId()).toPath());
            Files.deleteIfExists(dataFile(id.getResourceId()).toPath());
        }
        notifyChange(id, false);
    }

    ListenerToken watch(DriveId id, OnChangeListener listener) throws IOException, ApiException {
        metadata(id);
        Watch w = new Watch(accountDir, id, listener);
        synchronized (DriveStore.class) {
            watches.add(w);
        }
        return w;
    }

    static boolean unwatch(ListenerToken token) {
        synchronized (DriveStore.class) {
            return watches.remove(token);
        }
    }

    /** Tells every listener on the file, of any client of this account, on the main looper. */
    private void notifyChange(DriveId id, boolean contentChanged) {
        List<Watch> hit = new ArrayList<>();
        synchronized (DriveStore.class) {
            for (Watch w : watches)
                if (w.accountDir.equals(accountDir) && w.driveId.equals(id))
                    hit.add(w);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Watch w : hit) {
            main.post(() -> {
                boolean stillWatching;
                synchronized (DriveStore.class) {
                    stillWatching = watches.contains(w);
                }
                if (stillWatching)
                    w.listener.onChange(new ChangeEvent(id, contentChanged));
            });
        }
    }

    private static void apply(Properties meta, MetadataChangeSet changes) {
        if (changes == null)
            return;
        if (changes.title != null)
            meta.setProperty("title", changes.title);
        if (changes.lastViewedByMe != null)
            meta.setProperty("lastViewedByMe", Long.toString(changes.lastViewedByMe.getTime()));
        if (changes.pinned != null)
            meta.setProperty("pinned", changes.pinned.toString());
        if (changes.mimeType != null)
            meta.setProperty("mimeType", changes.mimeType);
    }

    private static Metadata toMetadata(String id, Properties meta) {
        String viewed = meta.getProperty("lastViewedByMe");
        return new Metadata(new DriveId(id), meta.getProperty("title"),
                viewed == null ? null : new Date(Long.parseLong(viewed)));
    }

    private static long longOf(Properties meta, String key) {
        try {
            return Long.parseLong(meta.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Properties readMeta(String id) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(metaFile(id))) {
            meta.load(in);
        }
        return meta;
    }

    private void writeMeta(String id, Properties meta) throws IOException {
        File tmp = new File(folderDir(), id + ".meta.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            meta.store(out, null);
        }
        Files.move(tmp.toPath(), metaFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
    }

    private static ApiException notFound(DriveId id) {
        return new ApiException(RESOURCE_NOT_AVAILABLE, "no such file or folder: " + id);
    }

    private static final class Watch implements ListenerToken {
        final File accountDir;
        final DriveId driveId;
        final OnChangeListener listener;

        Watch(File accountDir, DriveId driveId, OnChangeListener listener) {
            this.accountDir = accountDir;
            this.driveId = driveId;
            this.listener = listener;
        }
    }
}
