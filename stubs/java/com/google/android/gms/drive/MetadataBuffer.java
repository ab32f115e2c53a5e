/*
 * Stand-in for Play services' MetadataBuffer, which no registry serves: the result list of a
 * query; get fails once release was called.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public class MetadataBuffer {
    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Metadata get(int index) {
        if (items == null)
            throw new IllegalStateException("MetadataBuffer was released");
        return items.get(index);
    }

    public void release() {
        items = null;
    }
}
