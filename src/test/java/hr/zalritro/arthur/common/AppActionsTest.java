package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;

import hr.zalritro.arthur.host.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {
    private static void send(App app, Intent action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(action);
        // LocalBroadcastManager delivers on the main looper, so the receivers run only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean keepsScreenOn(App app) {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static App started() {
        App app = Start.launch().get();
        // Attaching the surface gives the engine somewhere to render, so frames run.
        WindowSystem.attach(Start.find(app.getWindow().getDecorView(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
        return app;
    }

    /** The URIs of the last n requests the engine took. */
    private static List<String> engineTook(int n) {
        Start.runFrames(100);
        List<ShadowNatives.ApiCall> calls = ShadowNatives.apiRequests;
        // This throws if the engine took fewer than n requests.
        return calls.subList(calls.size() - n, calls.size()).stream().map(ShadowNatives.ApiCall::uri).toList();
    }

    /** Opens a picker for a result and answers it with data. */
    private static void openForResult(App app, String requestId, Intent data) {
        // The second argument is the request id that prefixes what the engine later receives.
        assertTrue(Callback.instance().openUrl("intent:#Intent;action=android.intent.action.PICK;end", requestId));
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult sent = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, sent.intent.getAction());
        shadowOf(app).receiveResult(sent.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void theResultOfAnOpenedUrlReachesTheEngine() {
        App app = started();
        // The engine gets the request id followed by the result's intent URI without its
        // "content:" scheme. The string array travels as URL-encoded JSON, e.g. ["a","b"] becomes
        // %5B%22a%22%2C%22b%22%5D. A null result yields the bare request id.
        openForResult(app, "gm://api/7", new Intent("picked").setData(Uri.parse("content://contacts/7"))
                .putExtra("ids", new String[] {"a", "b"}));
        openForResult(app, "gm://api/8", null);
        assertEquals(List.of("gm://api/7///contacts/7#Intent;scheme=content;action=picked;JS.ids=%5B%22a%22%2C%22b%22%5D;end",
                "gm://api/8"), engineTook(2));
    }

    @Test
    public void eachActionDoesWhatItsCaseSays() {
        App app = started();
        // gotoSleep clears FLAG_KEEP_SCREEN_ON and wakeUp sets it again.
        Callback.instance().gotoSleep();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keepsScreenOn(app));
        Callback.instance().wakeUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keepsScreenOn(app));

        // an empty result (an interrupted request) denies every permission asked
        assertTrue(Callback.instance().openUrl("platform-ask://android.permission.CAMERA,android.permission.READ_CONTACTS", ""));
        shadowOf(Looper.getMainLooper()).idle();
        int code = shadowOf(app).getLastRequestedPermission().requestCode;
        // Empty arrays stand for an interrupted request. Each permission asked is reported denied,
        // in the order asked.
        app.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals(List.of("platform-ask://android.permission.CAMERA?denied",
                "platform-ask://android.permission.READ_CONTACTS?denied"), engineTook(2));

        // Landscape is set first so that the switch to SCREEN_ORIENTATION_USER after the splash is
        // visible.
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        send(app, new Intent(App.SPLASH_FINISHED_ACTION));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, app.getRequestedOrientation());
        send(app, new Intent(App.APP_BACKGROUND_ACTION));
        assertTrue(shadowOf(app).isTaskMovedToBack());
        // Finishing the activity must not exit the engine; only EXIT_APP_ACTION does that.
        send(app, new Intent(App.APP_FINISHED_ACTION));
        assertTrue(app.isFinishing() && !ShadowNatives.exited);
        send(app, new Intent(App.EXIT_APP_ACTION));
        assertTrue(ShadowNatives.exited);
    }
}
