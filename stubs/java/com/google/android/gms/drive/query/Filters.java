/*
 * Stand-in for Play services' Filters, which no registry serves: builds query filters.
 */
package com.google.android.gms.drive.query;

import java.util.Objects;

public final class Filters {
    private Filters() {
    }

    public static <T> Filter eq(SearchableField<T> field, T value) {
        return metadata -> Objects.equals(field.valueOf(metadata), value);
    }
}
