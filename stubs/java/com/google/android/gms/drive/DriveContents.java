/*
 * Stand-in for Play services' DriveContents, which no registry serves: the open contents of a
 * file in the local Drive store (see DriveStore). Read-only contents read the stored file;
 * write contents go to a pending file that commit (or create) moves into place and discard
 * drops.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    /** Null for new contents not yet made into a file. */
    final DriveId driveId;
    final int mode;
    /** The stored file for reading, or the pending file for writing. */
    final File file;
    private InputStream in;
    private OutputStream out;
    private boolean closed;

    DriveContents(DriveId driveId, int mode, File file) {
        this.driveId = driveId;
        this.mode = mode;
        this.file = file;
    }

    public synchronized InputStream getInputStream() {
        check(DriveFile.MODE_READ_ONLY);
        if (in == null) {
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("contents are gone: " + file, e);
            }
        }
        return in;
    }

    public synchronized OutputStream getOutputStream() {
        check(DriveFile.MODE_WRITE_ONLY);
        if (out == null) {
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("contents are gone: " + file, e);
            }
        }
        return out;
    }

    private void check(int wanted) {
        if (closed)
            throw new IllegalStateException("contents were already committed or discarded");
        if (mode != wanted)
            throw new IllegalStateException("contents are not open in mode " + wanted);
    }

    /** Ends use of the contents; returns false when they were closed before. */
    synchronized boolean close() throws IOException {
        if (closed)
            return false;
        closed = true;
        if (in != null)
            in.close();
        if (out != null)
            out.close();
        return true;
    }
}
