package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the plug-ins and passes the app and activity lifecycle on to each of them. The audio,
 * location and device queries answer for the case where no external plug-in supplies them.
 */
public class Plugins {

    /**
     * Made on first use. getInstance is synchronized so all threads get the same instance.
     */
    private static Plugins instance;

    private final List<IPlugin> plugins = new ArrayList<>();

    public static synchronized Plugins getInstance() {
        if (instance == null) {
            instance = new Plugins();
        }
        return instance;
    }

    private Plugins() {
        // The order added here is the order in which every lifecycle hook reaches the plug-ins.
        plugins.add(CarLinks.getInstance());
        plugins.add(AppAnalyticsCreator.getInstance());
    }

    public void onAppCreate(Application application) {
        for (IPlugin plugin : plugins)
            plugin.onAppCreate(application);
    }

    public void onAppTerminate(Application application) {
        for (IPlugin plugin : plugins)
            plugin.onAppTerminate(application);
    }

    public void onActivityCreated(Activity activity) {
        for (IPlugin plugin : plugins)
            plugin.onActivityCreated(activity);
    }

    public void onActivityStarted(Activity activity) {
        for (IPlugin plugin : plugins)
            plugin.onActivityStarted(activity);
    }

    public void onActivityResumed(Activity activity) {
        for (IPlugin plugin : plugins)
            plugin.onActivityResumed(activity);
    }

    public void onActivityPaused(Activity activity) {
        for (IPlugin plugin : plugins)
            plugin.onActivityPaused(activity);
    }

    public void onActivityStopped(Activity activity) {
        for (IPlugin plugin : plugins)
            plugin.onActivityStopped(activity);
    }

    public void onActivityDestroyed(Activity activity) {
        for (IPlugin plugin : plugins)
            plugin.onActivityDestroyed(activity);
    }

    public void sendIntent(Intent intent) {
    }

    public void receiveIntent(Intent intent) {
    }

    /**
     * No plug-in supplies a device id.
     */
    public String getDeviceId() {
        return null;
    }

    /**
     * -1: no plug-in sets the volume.
     */
    public int getVolume() {
        return -1;
    }

    /**
     * Where audio goes: AUDIOFOCUS_GAIN plays it here, 2 hands it to a plug-in.
     */
    public int getAudioRoute() {
        // AUDIOFOCUS_GAIN is 1, so by default audio plays here and is never handed to a plug-in.
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    public int getAudioStream() {
        // The stream used when audio plays here.
        return AudioManager.STREAM_MUSIC;
    }

    public int getPosition() {
        return 0;
    }

    /**
     * false: this default loads no sound.
     */
    public boolean loadSound(String id, byte[] data) {
        return false;
    }

    public void write(byte[] buffer, int offset, int length) {
    }

    public void flush() {
    }

    public void release() {
    }

    public boolean isInCarMode() {
        return false;
    }

    /**
     * With no plug-in, every location query reports none: no custom location, no fix and 0 fixes.
     */
    public boolean hasCustomLocation() {
        return false;
    }

    public boolean hasFix() {
        return false;
    }

    public boolean hasLocationServices() {
        return false;
    }

    public int getFixCount() {
        return 0;
    }

    /**
     * null, matching hasFix() being false.
     */
    public Location getLocation() {
        return null;
    }

    /**
     * 0 because there is no location to time.
     */
    public long getTimestamp() {
        return 0;
    }

    public void setInterval(int interval) {
    }

    public void refresh() {
    }
}
