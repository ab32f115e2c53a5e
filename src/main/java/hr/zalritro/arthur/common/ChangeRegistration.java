/*
 * Pairs a Drive change-listener token with the last-viewed date that DriveChangeListener compares
 * against fetched metadata to detect remote edits.
 */
package hr.zalritro.arthur.common;

import com.google.android.gms.drive.events.ListenerToken;

import java.util.Date;

class ChangeRegistration
{
    final ListenerToken token;

    Date lastViewed;

    public ChangeRegistration(ListenerToken token, Date lastViewed) {
        this.token = token;
        this.lastViewed = lastViewed;
    }
}
