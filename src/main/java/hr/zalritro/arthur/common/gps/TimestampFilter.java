/*
 * Decides which fix times are sent to Natives. A new fix time passes unchanged, while a repeated
 * one gets a synthetic time: the last real time plus the elapsed real time since that fix arrived.
 * Synthetic times are throttled and stop after 6 s, and -1 means skip sending.
 */
package hr.zalritro.arthur.common.gps;

import android.os.SystemClock;

import hr.zalritro.arthur.common.Logger;

class TimestampFilter 
{

    private static final long MIN_INTERVAL_MS = 500;
    private static final long FIX_TIMEOUT_MS = 1800;
    private static final long GIVE_UP_MS = 6000;

    private float lastHeading = -1.0f;
    private long fakeBaseTime, lastWarnTime, lastFixTime;
    private long lastGpsTime;

    private boolean headingChanged(float newHeading) 
    {
        float diff = Math.abs(newHeading - lastHeading);
        return diff > 2.0;
    }

    long filter(long gpsTime, float heading) 
    {
        long time = SystemClock.elapsedRealtime();

        // A different fix time starts a new baseline for elapsed time and heading.
        if (gpsTime != lastGpsTime) 
        {
            lastGpsTime = gpsTime;
            lastHeading = heading;
            lastWarnTime = time;
            lastFixTime = time;
            fakeBaseTime = time;
            return gpsTime;
        }

        long diffFake = time - fakeBaseTime;

        // After 6000 ms with the same fix time no more synthetic times are produced, and the error
        // is logged at most once every 6000 ms.
        if (diffFake > GIVE_UP_MS) 
        {
            if ((time - lastWarnTime) > GIVE_UP_MS) 
            {
                lastWarnTime = time;
                Logger.error("GPS timeout too long :" + diffFake + " ms. Giving up from producing fake UTC");
            }
            return -1;
        }

        long diffFix = time - lastFixTime;

        // Synthetic times are at least 500 ms apart. Between 500 and 1800 ms, one is produced only
        // if the heading changed by more than 2.
        if (diffFix < MIN_INTERVAL_MS) 
        {
            return -1;
        }

        if (diffFix < FIX_TIMEOUT_MS && !headingChanged(heading)) 
        {
            return -1;
        }

        if (diffFix > FIX_TIMEOUT_MS) 
        {
            Logger.verbose("GPS timeout : " + diffFake + " ms");
        }
        lastHeading = heading;
        lastFixTime = time;

        // Example: fix time T repeated 900 ms after it arrived, with the heading changed by 5,
        // gives T + 900. With a heading change of only 1 the call is skipped until 1800 ms have
        // passed since the last sent time.
        return (lastGpsTime + diffFake);
    }

    /**
     * reset restarts the timers but keeps lastGpsTime, so the first fix after a restart is treated
     * as repeated only if its time equals the last one seen.
     */
    void reset() 
    {
        long timeBase = SystemClock.elapsedRealtime();
        lastWarnTime = timeBase;
        lastFixTime = timeBase;
        fakeBaseTime = timeBase;
    }

}
