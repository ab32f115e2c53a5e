/*
 * Stand-in for Play services' LocationSettingsRequest, which no registry serves: the location
 * requests whose settings SettingsClient checks. SettingsClient checks the GPS provider alone, so
 * the requests are not kept.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
