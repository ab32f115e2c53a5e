package hr.zalritro.arthur.common.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppResources;
import hr.zalritro.arthur.harman.HarmanCarlink;
import hr.zalritro.arthur.host.*;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains the started activities and returns the last one, or null if none was started.
     */
    private Intent lastStarted() {
        Intent i, last = null;
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            last = i;
        return last;
    }

    /**
     * Clicks the row, then answers the request it raised with result for fine location.
     */
    private static void answer(NoPermissionsActivity screen, View row, int result) {
        row.performClick();
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {FINE}, new int[] {result});
    }

    @Test
    public void aDeepLinkWaitsForTheGrantThenStarts() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gm://route?to=split")).setClass(app, App.class);
        // Without location permission, App finishes at once and starts the permission screen
        // carrying the link.
        assertTrue(Robolectric.buildActivity(App.class, link).create().get().isFinishing());
        NoPermissionsActivity screen = Robolectric.buildActivity(NoPermissionsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = Start.find(screen.getWindow().getDecorView(), ListView.class);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());

        // The click's request shows up as ACTION_REQUEST_PERMISSIONS, and a denial leaves the
        // screen open.
        answer(screen, list.getChildAt(0), PackageManager.PERMISSION_DENIED);
        assertFalse(screen.isFinishing());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, lastStarted().getAction());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        shadowOf(app).grantPermissions(FINE);
        // Once the permission is granted, the screen finishes and starts the app with the original
        // link's data.
        answer(screen, list.getChildAt(0), PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.isFinishing());
        assertEquals(link.getData(), lastStarted().getData());
    }

    @Test
    public void aConnectedCarLinkShowsTheMessageInsteadOfTheList() {
        ActivityController<NoPermissionsActivity> c = Robolectric.buildActivity(NoPermissionsActivity.class).setup();
        NoPermissionsActivity screen = c.get();
        View decor = screen.getWindow().getDecorView();
        assertNotNull(Start.find(decor, ListView.class));
        HarmanCarlink link = HarmanCarlink.of(HarmanCarlink.class);
        try {
            link.connect(1);
            // The screen polls the car link state, and 100 ms lets a poll run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNull(Start.find(decor, ListView.class));
            // While a link is connected, the list is replaced by the permissions message.
            assertEquals(app.getString(AppResources.permissionsMessage), Start.find(decor, TextView.class).getText().toString());
            link.connect(-1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNotNull(Start.find(decor, ListView.class));

            // once the screen is left, the poller redraws nothing
            c.pause().stop().destroy();
            link.connect(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNotNull(Start.find(decor, ListView.class));
        } finally {
            link.connect(-1);
        }
    }

    @Test
    public void grantedRowsAreDimmedAndAGrantInSettingsLaunchesTheApp() {
        String contacts = Manifest.permission.READ_CONTACTS;
        shadowOf(app).grantPermissions(contacts);
        ActivityController<NoPermissionsActivity> c = Robolectric.buildActivity(NoPermissionsActivity.class).setup();
        int label = AppResources.locationLabel, text = AppResources.locationDescription;
        PermissionListAdapter adapter = new PermissionListAdapter(c.get(), c.get(),
                List.of(new PermissionItem(FINE, label, text), new PermissionItem(contacts, label, text)));
        View missing = adapter.getView(0, null, null), granted = adapter.getView(1, null, null);
        // A missing permission's row is opaque, clickable and enabled. A granted one is half
        // transparent, has no click and is disabled.
        assertTrue(missing.getAlpha() == 1f && missing.hasOnClickListeners() && adapter.isEnabled(0));
        assertFalse(granted.getAlpha() != .5f || granted.hasOnClickListeners() || adapter.isEnabled(1));

        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(FINE);
        // Resuming checks permissions again. With all of them granted, the screen finishes and
        // launches App.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
