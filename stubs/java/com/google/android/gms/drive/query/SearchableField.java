/*
 * Stand-in for Play services' SearchableField, which no registry serves: a metadata field a
 * query filter can test.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public final class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<>("title", Metadata::getTitle);

    private final String name;
    private final Function<Metadata, T> reader;

    private SearchableField(String name, Function<Metadata, T> reader) {
        this.name = name;
        this.reader = reader;
    }

    T valueOf(Metadata metadata) {
        return reader.apply(metadata);
    }

    @Override
    public String toString() {
        return name;
    }
}
