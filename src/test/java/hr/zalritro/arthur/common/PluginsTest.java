package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import hr.zalritro.arthur.analytics.google.AppGoogleAnalytics;
import hr.zalritro.arthur.bosch.BoschCarlink;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.harman.HarmanCarlink;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.mirrorlink.MirrorlinkCarlink;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Test
    public void analyticsCarLinksAndViewListenersGetCallsAndLifecycle() {
        // The Harman link's static call log also takes this listener's calls, so the order of both
        // is checked in one list.
        List<String> calls = HarmanCarlink.calls;
        ActivityLifecycleListener listener = new ActivityLifecycleListener() {
            public void onCreate(Activity a) { calls.add("view:create"); }
            public void onResume(Activity a) { calls.add("view:resume"); }
            public void onPause(Activity a) { calls.add("view:pause"); }
            public void onDestroy(Activity a) { calls.add("view:destroy"); }
        };
        ViewHostRegistry.addLifecycleListener(listener);
        try {
            // The list is static and other tests append to it, so it starts empty here.
            calls.clear();
            ActivityController<App> controller = Start.launch();
            Callback cb = Callback.instance();
            // Features come from the loaded links, and pioneer is not among them.
            assertTrue(cb.featureAvailable("harman") && cb.featureAvailable("mirrorlink"));
            assertFalse(cb.featureAvailable("pioneer"));
            // the link that failed on onAppCreate is dropped; a link without a name is not listed
            assertEquals(List.of("BoschCarlink", "HarmanCarlink"),
                    CarLinks.getInstance().getLinkNames().stream().sorted().toList());
            assertFalse(calls.stream().anyMatch(c -> c.startsWith("NipponSeiki")));
            assertTrue(calls.contains("HarmanCarlink:created") && calls.contains("view:create"));

            AppGoogleAnalytics.made.clear();
            // Each google init makes a new tracker, and both receive every later call. The adobe
            // init makes none.
            cb.analyticsInit("google", "UA-1", false);
            cb.analyticsInit("google", "UA-2", true);
            cb.analyticsInit("adobe", "UA-3", false); // no such provider: ignored
            cb.analyticsScreen("map");
            cb.analyticsEvent("route", "start", "home");
            cb.analyticsItemEvent("inv1", "p1", "Maps", "EUR", 9.5, "Arthur");
            cb.analyticsDimension(2, "pro");
            cb.analyticsCampaign("spring");

            calls.clear();
            // One full lifecycle. Trackers record only the two pauses, Harman records every step,
            // and view listeners record pause, resume and destroy but no stop or start.
            controller.pause().stop().restart().resume().pause().stop().destroy();
            assertEquals(2, AppGoogleAnalytics.made.size());
            for (int i = 0; i < 2; i++)
                assertEquals(List.of("UA-" + (i + 1) + "," + (i == 1), "screen map", "event route,start,home",
                        "buy inv1,Arthur,p1,Maps,9.5,EUR", "dim 2,pro", "event campaign,spring,", "paused", "paused"),
                        AppGoogleAnalytics.made.get(i).calls);
            assertEquals(List.of("paused", "stopped", "started", "resumed", "paused", "stopped", "destroyed"),
                    only(calls, "HarmanCarlink:"));
            assertEquals(List.of("pause", "resume", "pause", "destroy"), only(calls, "view:"));
        } finally {
            ViewHostRegistry.removeLifecycleListener(listener);
        }
    }

    /**
     * Keeps the calls that start with prefix, in order, with the prefix removed.
     */
    private static List<String> only(List<String> calls, String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).map(c -> c.substring(prefix.length())).toList();
    }

    @Test
    public void lockedOrientationAndModesFollowTheCurrentLink() {
        ActivityController<App> controller = Start.launch();
        CarLinks links = CarLinks.getInstance();
        HarmanCarlink bosch = HarmanCarlink.of(BoschCarlink.class), mirror = HarmanCarlink.of(MirrorlinkCarlink.class);
        try {
            assertEquals(0, links.getLockedOrientation());
            bosch.connect(0); // current but not ready: no rule applies
            assertEquals(0, links.getLockedOrientation());
            assertArrayEquals(new int[]{1, 2, 3}, links.getPreferredModes());
            bosch.ready = true;
            // Once ready, Bosch locks orientation 1 and moves mode 2 to the front.
            assertEquals(1, links.getLockedOrientation());
            assertArrayEquals(new int[]{2, 1, 3}, links.getPreferredModes());
            assertFalse(links.needsSpecialLayout());

            mirror.connect(3);
            mirror.ready = true;
            // After the mirror link connects and is ready, its rule applies instead: orientation 2
            // and the default mode order.
            assertEquals(2, links.getLockedOrientation());
            assertArrayEquals(new int[]{1, 2, 3}, links.getPreferredModes());
            // The locked orientation reaches the activity on resume, where 2 becomes landscape.
            controller.pause().resume();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        } finally {
            // CarLinks is a singleton shared by later tests, so both links are disconnected and
            // unreadied here.
            mirror.connect(-1);
            bosch.ready = mirror.ready = false;
        }
    }
}
