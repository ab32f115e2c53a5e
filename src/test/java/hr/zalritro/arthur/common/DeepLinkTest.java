package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.util.Base64;
import android.view.*;

import hr.zalritro.arthur.host.*;
import hr.zalritro.arthur.host.ShadowNatives.ApiCall;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String JSON = "{\"route\":\"split\"}";
    /**
     * NO_WRAP keeps line breaks out of the query value.
     */
    private static final String PAYLOAD = Base64.encodeToString(JSON.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    private static void open(String uri) {
        Robolectric.buildActivity(UriHandlingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        // UriHandlingActivity only forwards to App, which is checked for every link.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(App.class.getName(), next.getComponent().getClassName());
    }

    /** The last n requests the engine took, once the app runs frames. */
    private static List<ApiCall> engineTook(int n) {
        App app = Start.launch().get();
        WindowSystem.attach(Start.find(app.getWindow().getDecorView(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
        Start.runFrames(300);
        List<ApiCall> calls = ShadowNatives.apiRequests;
        // The request list keeps everything taken so far, so only its tail is compared.
        return calls.subList(calls.size() - n, calls.size());
    }

    @Test
    public void deepLinksAreQueuedForTheEngineAndLaunchTheApp() {
        open("gm://search?q=zagreb");
        // The d parameter is decoded into JSON and removed from the URI handed on.
        open("gm://api?d=" + Uri.encode(PAYLOAD));
        // A d value that cannot be decoded is passed on as the raw URI with no JSON.
        open("gm://api?d=%%%");
        assertEquals(List.of(new ApiCall("gm://search?q=zagreb", null, 0), new ApiCall("gm://api?", JSON, 0),
                new ApiCall("gm://api?d=%%%", null, 0)), engineTook(3));
    }

    @Test
    public void withATitleOverrideTheTitleSchemeBecomesTheGroupScheme() throws Exception {
        Field title = AppClass.class.getDeclaredField("appTitle");
        title.setAccessible(true);
        // With a title set, links using that title as their scheme are rewritten to the gm scheme.
        title.set(AppClass.getInstance(), "Arthur");
        UriHandlingActivity.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("Arthur://route?to=split")));
        UriHandlingActivity.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("Arthur://api?d=" + PAYLOAD)));
        // Links with other schemes pass through unchanged.
        UriHandlingActivity.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.8,16.0")));
        assertEquals(List.of(new ApiCall("gm://route?to=split", null, 0), new ApiCall("gm://api?", JSON, 0),
                new ApiCall("geo:45.8,16.0", null, 0)), engineTook(3));
    }
}
