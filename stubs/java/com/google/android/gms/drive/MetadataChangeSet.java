/*
 * Stand-in for Play services' MetadataChangeSet, which no registry serves: the metadata fields
 * a create or commit sets; fields left unset keep their stored value.
 */
package com.google.android.gms.drive;

import java.util.Date;

public final class MetadataChangeSet {
    final String title;
    final Date lastViewedByMe;
    final Boolean pinned;
    final String mimeType;

    private MetadataChangeSet(Builder b) {
        title = b.title;
        lastViewedByMe = b.lastViewedByMe;
        pinned = b.pinned;
        mimeType = b.mimeType;
    }

    public static final class Builder {
        private String title;
        private Date lastViewedByMe;
        private Boolean pinned;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            this.lastViewedByMe = date == null ? null : new Date(date.getTime());
            return this;
        }

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
