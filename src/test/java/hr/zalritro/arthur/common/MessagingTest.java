package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.SurfaceView;

import com.google.firebase.messaging.FirebaseMessaging;

import hr.zalritro.arthur.common.services.NotificationService;
import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.host.WindowSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void tokenAndMessageDataReachTheEngine() throws Exception {
        ActivityController<App> controller = Start.launch();
        WindowSystem.attach(Start.find(controller.get().getWindow().getDecorView(), SurfaceView.class),
                Start.WIDTH, Start.HEIGHT);
        // Registration completes on frames; the token read from Firebase is the one the engine
        // gets.
        Callback.instance().startMessagingRegistration();
        Start.runFrames(50);
        assertEquals(1, ShadowNatives.messagingTokens.size());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                ShadowNatives.messagingTokens.get(0).token());

        // a tapped notification: the messaging keys stay out, the data goes to the engine
        controller.newIntent(new Intent().putExtra("from", "sender").putExtra("google.message_id", "m1")
                .putExtra("route", "home").putExtra("count", 2));
        // no message data: nothing for the engine
        controller.newIntent(new Intent().putExtra("route", "work"));
        // After 300 frames only one API request was made, for the first intent.
        Start.runFrames(300);
        assertEquals(1, ShadowNatives.apiRequests.size());
        ShadowNatives.ApiCall call = ShadowNatives.apiRequests.get(0);
        assertEquals("gm://api", call.uri());
        JSONObject data = new JSONObject(call.data());
        // from and google.message_id are dropped, leaving route and count.
        assertEquals(2, data.length());
        assertEquals("home", data.getString("route"));
        assertEquals(2, data.getInt("count"));
    }

    @Test
    public void notificationShowsOnlyWhileNavigationRunsInTheBackground() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        ActivityController<App> controller = Start.launch();
        AppLoop.peekInstance().display.requestStop(); // navigation stopped: stopping shows nothing
        controller.pause().stop();
        assertNull(shadowApp.getNextStartedService());
        controller.restart().resume();

        WindowSystem.attach(Start.find(controller.get().getWindow().getDecorView(), SurfaceView.class),
                Start.WIDTH, Start.HEIGHT);
        // Two hundred frames let navigation start, so the display is active.
        Start.runFrames(200);
        assertTrue(AppLoop.peekInstance().isDisplayActive());
        controller.pause().stop();
        // Stopping while the display is active starts the notification service; running its
        // command posts the notification.
        Intent started = shadowApp.getNextStartedService();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        controller.restart();
        // Coming back to the foreground removes the notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
