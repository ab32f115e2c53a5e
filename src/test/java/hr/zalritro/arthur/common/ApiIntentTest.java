package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import hr.zalritro.arthur.api.ApiIntentSender;
import hr.zalritro.arthur.api.RequestManager;
import hr.zalritro.arthur.api.ResponseStore;
import hr.zalritro.arthur.common.services.APIService;
import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** API intents from other apps, through APIService, the background loop and the engine. */
@RunWith(RobolectricTestRunner.class)
public class ApiIntentTest {

    @Before
    public void launch() {
        Start.launch();
    }

    static void send(Intent intent) {
        // Each call builds a fresh service instance and delivers the intent once, with flags 0 and
        // start id 1.
        Robolectric.buildService(APIService.class, intent).create().startCommand(0, 1);
    }

    static Intent api(String url, long id, String data) {
        Intent intent = new Intent().putExtra(ApiIntentSender.EXTRA_ID, id).putExtra(ApiIntentSender.EXTRA_TEXT, data);
        // With a null url the intent carries no data URI, which is the "no data" case below.
        return url == null ? intent : intent.setData(Uri.parse(url));
    }

    /** Runs frames (the answer is delivered on ApiResponder's own thread) until that many broadcasts of the action went out. */
    static List<Intent> broadcasts(String action, int count) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = List.of();
        // The loop runs at most 100 rounds of 16 ms looper time plus 5 ms real sleep. It returns
        // whatever arrived, so a short list fails the caller's size check rather than this loop.
        for (int i = 0; i < 100 && sent.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The real sleep lets ApiResponder's thread run, because idling the looper alone does
            // not advance it.
            Thread.sleep(5);
            sent = shadowOf(app).getBroadcastIntents().stream()
                    .filter(b -> action.equals(b.getAction())).collect(Collectors.toList());
        }
        return sent;
    }

    static boolean loopRunning() {
        // The loop is matched by simple class name, so renaming ApiLoop breaks this check.
        return AppLoop.peekInstance().frameListeners.stream()
                .anyMatch(l -> l.getClass().getSimpleName().equals("ApiLoop"));
    }

    @Test
    public void apiIntentsAreAnsweredByBroadcastWithTheirIds() throws Exception {
        send(api(RequestManager.apiUrl, 11, "{\"q\":\"first\"}"));
        send(api(RequestManager.apiUrl, 12, "second"));

        // Answers arrive in sending order, with the id under "gmid" and the text under "gmaps".
        List<Intent> answers = broadcasts(ApiIntentSender.ACTION_RESPONSE, 2);
        assertEquals(2, answers.size());
        assertEquals(11L, answers.get(0).getLongExtra("gmid", 0));
        assertTrue(answers.get(0).getStringExtra("gmaps").contains("first"));
        assertEquals(12L, answers.get(1).getLongExtra("gmid", 0));
        assertTrue(answers.get(1).getStringExtra("gmaps").contains("second"));
        // 300 frames give the engine time to go idle so the loop can stop itself.
        Start.runFrames(300);
        assertTrue("the background loop stops once the engine is idle", !loopRunning());
    }

    @Test
    public void wrongIntentsAreDroppedAndNotificationsGoBack() throws Exception {
        send(api(RequestManager.apiUrl, 5, "ok"));
        assertEquals(1, broadcasts(ApiIntentSender.ACTION_RESPONSE, 1).size());
        Start.runFrames(300);

        // Each of these four intents differs from RequestManager.apiUrl in scheme, path or data,
        // and none may reach the engine.
        send(api("other://api", 6, "wrong scheme"));
        send(api(RequestManager.scheme + "://api/more", 7, "not the API URL"));
        send(api("api", 8, "no scheme"));
        send(api(null, 9, "no data"));
        Start.runFrames(300);
        assertEquals(1, ShadowNatives.apiRequests.size());
        assertEquals(5, ShadowNatives.apiRequests.get(0).id());
        assertTrue("the loop started again stops again", !loopRunning());

        // A later notification for id 5 goes out as a callback broadcast and is also kept in
        // ResponseStore under the Long key 5.
        Callback.instance().apiNotification(5, "later");
        List<Intent> callbacks = broadcasts(ApiIntentSender.ACTION_CALLBACK, 1);
        assertEquals(5L, callbacks.get(0).getLongExtra("gmid", 0));
        assertEquals("later", callbacks.get(0).getStringExtra("gmaps"));
        // The stored responses are reachable only through the private field "responses".
        Field responses = ResponseStore.class.getDeclaredField("responses");
        responses.setAccessible(true);
        assertEquals("later", ((Map<?, ?>) responses.get(ResponseStore.getInstance())).get(5L));
    }
}
