/*
 * Collects contacts in a background ContactsCollector once READ_CONTACTS is granted, asking for
 * the permission through a broadcast when it is missing. status lets callers poll progress, and
 * getContacts returns a snapshot of what has been gathered.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import hr.zalritro.arthur.common.utils.PermissionRequester;

import java.util.ArrayList;

public class ArthurContacts {
    private static final int HOME = 0;
    private static final int WORK = 1;
    private static final int OTHER = 2;

    private static final int IN_PROGRESS = 0;
    static final int FINISHED = 1;
    private static final int FORBIDDEN = 2;

    final Context mContext;
    int mCollectingStatus = FINISHED;
    final ArrayList<String> mContacts = new ArrayList<>();

    public ArthurContacts(Context context) {
        mContext = context;
    }

    private void doStartCollecting() {
        new ContactsCollector(this).execute();
    }

    /**
     * A call while IN_PROGRESS is ignored. The status is set before the permission prompt, so
     * calls during the prompt are ignored too, and a denial leaves it FORBIDDEN.
     */
    public void collect() {
        if (mCollectingStatus == IN_PROGRESS)
            return;
        mCollectingStatus = IN_PROGRESS;
        if (PermissionRequester.allGranted(mContext, new String[]{Manifest.permission.READ_CONTACTS}))
            doStartCollecting();
        else
            PermissionRequester.requestBroadcast(mContext, new String[]{Manifest.permission.READ_CONTACTS},
                    (permissions, grantResults) -> {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            doStartCollecting();
                        else
                            mCollectingStatus = FORBIDDEN;
                    });
    }

    public Object[] getContacts() {
        Object [] r;
        synchronized (mContacts) {
            // Copied while holding the list's lock, so the returned array does not change with
            // later additions.
            r = mContacts.toArray(new String[0]);
        }
        Logger.debug(this, "*** returning " + r.length + " raw contacts");
        return r;
    }

    public int status() {
        return mCollectingStatus;
    }
}
