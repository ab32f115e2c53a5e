/*
 * Loads the car links present in the build, by type number, when the singleton is first created.
 * Which types are attempted depends on Natives.architecture() and the SDK level. Lifecycle, dialog
 * and surface calls go to every loaded link. Key, view, call, feature and state queries go only to
 * currentLink. Activity lifecycle calls also notify ViewHostRegistry: after the links on create
 * and destroy, and before them on resume and pause.
 */
package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ViewHostRegistry;
import hr.zalritro.arthur.common.plugins.IPlugin;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

/**
 * Holds every car link found at runtime and routes per-link queries to currentLink, which stays
 * nullLink until a loaded link calls setCurrentLink.
 */
public class CarLinks implements IPlugin {

    private static CarLinks instance;

    /**
     * The first call runs registerDefaults through the private constructor, so the reflection
     * lookups happen once per process.
     */
    public static synchronized CarLinks getInstance() {
        if (instance == null) {
            instance = new CarLinks();
        }
        return instance;
    }
    private WeakReference<Activity> activity;
    /**
     * Inherits the PROTOTYPE defaults, so queries routed to it return false, 0, null, the key
     * unchanged or type 31.
     */
    private ICarLink nullLink = new NullCarLink(this);
    /**
     * A Hashtable, so iterating it does not follow registration order, and it cannot store null
     * values.
     */
    private final Hashtable<Integer, ICarLink> links = new Hashtable<>();
    /**
     * The type is added before newInstance runs, so a link whose constructor throws still makes
     * wasCreated true even though it is absent from links.
     */
    private final HashSet<Integer> createdIds = new HashSet<>();
    private ICarLink currentLink = nullLink;

    // Creates the car link by reflection; it is only present if linked into the build.
    private void registerCarLink(int type, String name) {
        Constructor<ICarLink> c;
        try {
            Class<?> clazz = Class.forName(name);
            Logger.info(name + " loaded....");
            // Requires a public no-argument constructor; without one, the NoSuchMethodException
            // branch only logs a warning.
            c = (Constructor<ICarLink>) clazz.getConstructor();
            createdIds.add(type);
            ICarLink carLink = c.newInstance();
            links.put(type, carLink);
        } catch (ClassNotFoundException e) {
            Logger.info(this, name + " is not linked in....");
        } catch (NoSuchMethodException e) {
            Logger.warn(this, name + " no constructor....");
        } catch (InvocationTargetException e) {
            Logger.warn(this, "Cannot Create " + name);
            // InvocationTargetException wraps whatever the link's constructor threw; the message
            // is logged only when a cause exists.
            if (e.getCause() == null) {
                return;
            }
            Logger.warn(this, e.getCause().getMessage());
        } catch (Exception ex) {
            Logger.error(this, "Cannot Create " + name, ex);
        }
    }

    private CarLinks() {
        registerDefaults();
    }

    public static boolean isBoschActive() {
        return getInstance().isLinkActive(0);
    }

    /**
     * Types 2 and 4 are attempted only when Natives.architecture() returns 2, type 0 from Jelly
     * Bean, type 6 from Jelly Bean MR2 and type 7 from O; types 1, 3 and 5 are always attempted.
     */
    private void registerDefaults() {
        if (Natives.architecture() == 2) {
            registerCarLink(2, "hr.zalritro.arthur.weblink.WeblinkCarlink");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            registerCarLink(0, "hr.zalritro.arthur.bosch.BoschCarlink");
        }
        registerCarLink(3, "hr.zalritro.arthur.mirrorlink.MirrorlinkCarlink");
        if (Natives.architecture() == 2) {
            registerCarLink(4, "hr.zalritro.arthur.pioneer.PioneerCarlink");
        }
        registerCarLink(1, "hr.zalritro.arthur.harman.HarmanCarlink");
        registerCarLink(5, "hr.zalritro.arthur.nipponseiki.NipponSeikiCarlink");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            registerCarLink(6, "hr.zalritro.plugins.sdl.SdlPlugin");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerCarLink(7, "hr.zalritro.arthur.mclaren.McLarenPlugin");
        }
    }

    public int dispatchKeyEvent(int keyCode, KeyEvent event) {
        // While no link is current, NullCarLink returns keyCode unchanged.
        return currentLink.dispatchKeyEvent(keyCode, event);
    }

    public int processView(View view) {
        return currentLink.processView(view);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Reset to null in onActivityPaused.
        this.activity = new WeakReference<>(activity);
        for (ICarLink value : links.values()) {
            value.onActivityCreated(activity);
        }
        ViewHostRegistry.dispatchCreate(activity);
    }

    /**
     * Passes the application to every car link; links that throw are removed.
     *
     * @param application
     */
    @Override
    public void onAppCreate(Application application) {
        // Failed keys are collected and removed after the loop because removing from links while
        // iterating its entrySet would make the fail-fast iterator throw
        // ConcurrentModificationException. createdIds keeps the removed types.
        ArrayList<Integer> toRemove = new ArrayList<>();
        for (Map.Entry<Integer, ICarLink> entry : links.entrySet()) {
            try {
                entry.getValue().onAppCreate(application);
            } catch (Throwable t) {
                Logger.error(this, "Exception in registerApplication() - removing car link: " + entry.getKey(), t);
                toRemove.add(entry.getKey());
            }
        }
        for (Integer key : toRemove) {
            links.remove(key);
        }
    }

    public void attachDialog(Dialog dialog) {
        for (ICarLink value : links.values()) {
            value.attachDialog(dialog);
        }
    }

    public void attachSurface(SurfaceView surface) {
        for (ICarLink value : links.values()) {
            value.attachSurface(surface);
        }
    }

    public void setViewVisible(boolean visible, View target) {
        currentLink.setViewVisible(visible, target);
    }

    public boolean isLinkActive(int type) {
        // currentLink is never null, so a type with no registered link yields null here, which
        // never matches it. The link must also be ready; a current but unready link counts as
        // inactive.
        return (currentLink == links.get(type)) && currentLink.isReady();
    }

    public boolean isSupported(String feature) {
        return currentLink.isSupported(feature);
    }

    public void stopCurrent() {
        // NullCarLink is never ready, so this does nothing while no custom link is current.
        if (currentLink.isReady()) {
            currentLink.stop();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ICarLink value : links.values()) {
            value.onActivityStarted(activity);
        }
    }

    @Override
    public void onAppTerminate(Application application) {
        for (ICarLink value : links.values()) {
            value.onAppTerminate(application);
        }
    }

    public void detachSurface(SurfaceView surface) {
        for (ICarLink value : links.values()) {
            value.detachSurface(surface);
        }
    }

    public void call(String number) {
        currentLink.call(number);
    }

    public boolean wasCreated(int type) {
        return createdIds.contains(type);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ViewHostRegistry.dispatchResume(activity);
        for (ICarLink value : links.values()) {
            if (value != null) {
                value.onActivityResumed(activity);
            }
        }
    }

    /**
     * A loaded link calls this when it connects or disconnects: the registered link of the given
     * type becomes current; a type with no registered link puts nullLink back.
     */
    public void setCurrentLink(int type) {
        ICarLink link = links.get(type);
        currentLink = (link != null) ? link : nullLink;
    }

    public boolean hasCustomLink() {
        return currentLink != nullLink;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ViewHostRegistry.dispatchPause(activity);
        for (ICarLink value : links.values()) {
            value.onActivityPaused(activity);
        }
        this.activity = null;
    }

    public boolean isCurrentConnected() {
        return currentLink.isActive();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ICarLink value : links.values()) {
            value.onActivityStopped(activity);
        }
    }

    public boolean isCurrentReady() {
        return currentLink.isConnected();
    }

    public int getCurrentType() {
        // Gives 31 while nullLink is current, since PROTOTYPE returns that value.
        return currentLink.getType();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ICarLink value : links.values()) {
            value.onActivityDestroyed(activity);
        }
        ViewHostRegistry.dispatchDestroy(activity);
    }

    public void onActivityConfigured(Activity activity) {
        for (ICarLink value : links.values()) {
            value.onActivityConfigured(activity);
        }
    }

    /**
     * Without a custom link, or with an active link outside types 0, 7, 3 and 4, the value comes
     * from native code; types 0 and 7 lock to portrait, types 3 and 4 to landscape.
     */
    public int getLockedOrientation() {
        // Example: if type 1 is current and ready, neither check matches and the native value is
        // used. The same happens when a custom link is current but not ready, because isLinkActive
        // then returns false.
        if (!hasCustomLink()) {
            return Natives.lockedOrientation();
        }
        if (isLinkActive(0) || isLinkActive(7)) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        if (isLinkActive(3) || isLinkActive(4)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Natives.lockedOrientation();
    }

    public boolean needsSpecialLayout() {
        // A custom link that is current but not ready gives false, since it is neither nullLink
        // nor an active type 1 or 4.
        return (currentLink == nullLink) || isLinkActive(1) || isLinkActive(4);
    }

    public Collection<? extends String> getLinkNames() {
        ArrayList<String> retVal = new ArrayList<>();
        // Links that keep PROTOTYPE's getLinkName return null and are left out; the order follows
        // Hashtable iteration.
        for (ICarLink value : links.values()) {
            String linkName = value.getLinkName();
            if ((linkName == null) || (linkName.length() == 0)) {
                continue;
            }
            retVal.add(linkName);
        }
        return retVal;
    }


    /**
     * Returns preferred modes to use when there are no options.
     *
     * @return prefered modes.
     */
    public int[] getPreferredModes() {
        // A new array is built on each call, so callers can modify the result without affecting
        // later calls.
        if (isLinkActive(0)
                || isLinkActive(4)
                || isLinkActive(2)) {
            return new int[]{2, 1, 3};

        }
        else {
            return new int[]{1, 2, 3};
        }
    }
}
