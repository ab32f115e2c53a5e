/*
 * Forwards GnssStatus satellite snapshots to Natives from Android N on, as the counterpart of the
 * GpsStatus listener in DisplayController; the other overrides only call the base class.
 */
package hr.zalritro.arthur.common.gps;

import android.location.GnssStatus;

import hr.zalritro.arthur.common.Natives;

final class GnssStatusCallback extends GnssStatus.Callback {

    @Override
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        // Natives receives the total count, then one satelliteData call per index with
        // used-in-fix, elevation, azimuth, satellite id and carrier-to-noise density, then
        // endSatellites.
        Natives.startSatellites(status.getSatelliteCount());
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            Natives.satelliteData(status.usedInFix(i),
                status.getElevationDegrees(i), status.getAzimuthDegrees(i),
                status.getSvid(i), status.getCn0DbHz(i));
        }
        Natives.endSatellites();
    }

    @Override
    public void onStarted() {
        super.onStarted();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
