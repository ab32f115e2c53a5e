/*
 * Defines what CarLinks asks of every car link: key and view handling, dialog and surface
 * attachment, feature and state queries, stopping, calling a number and its type number, on top of
 * the plugin lifecycle. PROTOTYPE gives these methods default bodies that do nothing, and two
 * subclasses add location and audio plugin interfaces without bodies.
 */
package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import hr.zalritro.arthur.common.plugins.IPlugin;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.IPluginLocation;

public interface ICarLink extends IPlugin {

    int dispatchKeyEvent(int key, KeyEvent event);

    int processView(View view);

    void attachDialog(Dialog dialog);

    void attachSurface(SurfaceView surface);

    void setViewVisible(boolean visible, View target);

    boolean isSupported(String feature);

    void stop();

    void detachSurface(SurfaceView surface);

    boolean isConnected();

    boolean isActive();

    String getLinkName();

    boolean isReady();

    int getType();

    void onActivityConfigured(Activity activity);

    void call(String number);

    /**
     * The defaults make a link look absent: keys pass through unchanged, processView returns 0,
     * isSupported, isConnected and isActive return false, getLinkName returns null and getType
     * returns 31. isReady has no body here, so each link must supply it. CarLinks.getLinkNames
     * skips any link that keeps the null name.
     */
    public static abstract class PROTOTYPE implements ICarLink {

        @Override
        public int dispatchKeyEvent(int key, KeyEvent event) {
            return key;
        }

        @Override
        public int processView(View view) {
            return 0;
        }

        @Override
        public void onActivityCreated(Activity activity) {

        }

        @Override
        public void onAppCreate(Application application) {

        }

        @Override
        public void attachDialog(Dialog dialog) {

        }

        @Override
        public void attachSurface(SurfaceView surface) {

        }

        @Override
        public void setViewVisible(boolean visible, View target) {

        }

        @Override
        public boolean isSupported(String feature) {
            return false;
        }

        @Override
        public void stop() {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onAppTerminate(Application application) {
        }

        @Override
        public void detachSurface(SurfaceView surface) {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public boolean isActive() {
            return false;

        }

        @Override
        public String getLinkName() {
            return null;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public int getType() {
            return 31;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityConfigured(Activity activity) {
        }

        @Override
        public void call(String number) {
        }
    }

    /**
     * Adds IPluginLocation to PROTOTYPE without bodies; concrete subclasses implement its methods.
     */
    public static abstract class WITH_LOCATION extends PROTOTYPE implements IPluginLocation {
    }

    /**
     * Adds IPluginAudio on top of the location variant, again leaving its methods to subclasses.
     */
    public static abstract class WITH_LOCATION_AND_AUDIO extends WITH_LOCATION implements IPluginAudio {
    }

}
