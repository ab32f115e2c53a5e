package hr.zalritro.arthur.harman;

import android.app.Activity;
import android.app.Application;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;

import java.util.ArrayList;
import java.util.List;

/** A test's own car link, loaded under the Harman name; records its lifecycle. */
public class HarmanCarlink extends ICarLink.PROTOTYPE {
    /**
     * Shared by this class and its subclasses. This class never clears either list, so entries
     * stay until a caller clears them.
     */
    public static final List<String> calls = new ArrayList<>();
    public static final List<HarmanCarlink> made = new ArrayList<>();
    public boolean ready;

    /**
     * Every construction is recorded, subclasses' included, so of() can find the link later.
     */
    public HarmanCarlink() { made.add(this); }

    /** The link that CarLinks made of exactly this class. */
    public static HarmanCarlink of(Class<? extends HarmanCarlink> type) {
        // Matches the exact class, so HarmanCarlink.class never finds a subclass's link. get()
        // throws NoSuchElementException when no link of that class was made.
        return made.stream().filter(l -> l.getClass() == type).findAny().get();
    }

    /**
     * The runtime simple name is the prefix, so subclass entries stay apart, as in
     * "NipponSeikiCarlink:appCreate".
     */
    private void log(String what) { calls.add(getClass().getSimpleName() + ":" + what); }

    public void onAppCreate(Application a) { log("appCreate"); }
    public void onActivityCreated(Activity a) { log("created"); }
    public void onActivityStarted(Activity a) { log("started"); }
    public void onActivityResumed(Activity a) { log("resumed"); }
    public void onActivityPaused(Activity a) { log("paused"); }
    public void onActivityStopped(Activity a) { log("stopped"); }
    public void onActivityDestroyed(Activity a) { log("destroyed"); }
    public boolean isReady() { return ready; }
    /**
     * Connected exactly when ready, so a test sets both with one field.
     */
    public boolean isConnected() { return ready; }
    public void call(String number) { log("call " + number); }
    /** As a loaded link tells CarLinks: its own type on connecting, a type with no link on leaving. */
    public void connect(int type) { CarLinks.getInstance().setCurrentLink(type); }
    public String getLinkName() { return getClass().getSimpleName(); }
}
