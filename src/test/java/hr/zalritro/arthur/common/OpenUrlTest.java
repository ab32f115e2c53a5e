package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.host.WindowSystem;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** URLs the engine opens through Callback.openUrl / canOpenUrl. */
@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest {
    private App app;
    private Callback callback;

    @Before
    public void launch() {
        app = Start.launch().get();
        // Activities started while launching are drained next, so started() only sees what the URL
        // under test opens.
        WindowSystem.attach(Start.find(app.getWindow().getDecorView(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        callback = Callback.instance();
    }

    /**
     * Returns the next activity started since that drain, or null if none was.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void intentUrlWithArrayExtrasStartsThatIntent() {
        // AS. and Ai. extras become string and integer array lists. The string list is given as
        // URL-encoded JSON and the integer list in plain brackets.
        assertTrue(callback.openUrl("intent:#Intent;action=android.intent.action.SEND;type=text/plain;"
                + "AS.names=%5B%22a%22%2C%22b%22%5D;Ai.nums=[1,2,3];S.title=t;end", null));
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Arrays.asList("a", "b"), intent.getStringArrayListExtra("names"));
        assertEquals(Arrays.asList(1, 2, 3), intent.getIntegerArrayListExtra("nums"));
        assertEquals("t", intent.getStringExtra("title"));
    }

    @Test
    public void platformChecks() {
        // A permission check is true only when every listed permission is held. A list that
        // includes READ_CONTACTS answers false, and so does an empty list.
        assertTrue(callback.openUrl("platform-check://" + Manifest.permission.ACCESS_FINE_LOCATION
                + "," + Manifest.permission.ACCESS_COARSE_LOCATION, null));
        assertFalse(callback.openUrl("platform-check://" + Manifest.permission.ACCESS_FINE_LOCATION
                + "," + Manifest.permission.READ_CONTACTS, null));
        assertFalse(callback.openUrl("platform-check://", null));
        assertTrue(callback.canOpenUrl("platform-check://check.loc_services"));

        // check.loc_services follows LOCATION_MODE in secure settings, so the same URL flips from
        // false to true when the mode changes.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(callback.openUrl("platform-check://check.loc_services", null));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(callback.openUrl("platform-check://check.loc_services", null));

        assertTrue(callback.openUrl("platform-check://open.app_settings", null));
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app settings page opens on this package's details.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(callback.openUrl("platform-check://open.loc_settings", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }

    @Test
    public void platformAskAsksOnceAndAnswersTheEngine() {
        String contacts = Manifest.permission.READ_CONTACTS, audio = Manifest.permission.RECORD_AUDIO;
        String ask = "platform-ask://" + contacts + "," + audio;
        assertTrue(callback.canOpenUrl(ask));
        assertTrue(callback.openUrl(ask, null));
        // The permission request is posted, so the main looper must run before the request can be
        // seen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(List.of(contacts, audio), Arrays.asList(request.requestedPermissions));
        // A URL that has already been asked cannot be opened again.
        assertFalse("asked already", callback.canOpenUrl(ask));

        // 0 is granted and -1 is denied. Each permission reaches the engine as its own request, in
        // the order asked, once frames have run.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, -1});
        Start.runFrames(200);
        assertEquals("platform-ask://" + contacts + "?granted", ShadowNatives.apiRequests.get(0).uri());
        assertEquals("platform-ask://" + audio + "?denied", ShadowNatives.apiRequests.get(1).uri());
    }

    @Test
    public void broadcastMailtoRequestIdAndEmpty() {
        assertTrue(callback.openUrl("broadcast://intent:#Intent;action=com.example.PING;S.k=v;end", null));
        List<Intent> sent = shadowOf(app.getApplication()).getBroadcastIntents();
        assertEquals("v", sent.stream().filter(b -> "com.example.PING".equals(b.getAction())).findFirst().get().getStringExtra("k"));

        // %5Cn is an escaped backslash followed by n, and the body receives it as a real newline.
        assertTrue(callback.openUrl("mailto:a@b.c?body=one%5Cntwo", null));
        assertTrue(started().getData().getSchemeSpecificPart().endsWith("body=one\ntwo"));

        // A response URL makes the link start for a result, which appears only after the main
        // looper runs.
        assertTrue(callback.openUrl("http://example.com/a", "resp://x"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("http://example.com/a", forResult.intent.getDataString());

        // An empty URL is neither opened nor reported as openable.
        assertFalse(callback.openUrl("", null));
        assertFalse(callback.canOpenUrl(""));
    }
}
