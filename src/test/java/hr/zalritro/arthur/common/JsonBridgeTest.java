package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import hr.zalritro.arthur.api.JsonBridge;
import hr.zalritro.arthur.api.PendingRequest;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.host.WindowSystem;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-process JSON API, answered by the engine through the app's frame loop. */
@RunWith(RobolectricTestRunner.class)
public class JsonBridgeTest {

    @Before
    public void launch() {
        App app = Start.launch().get();
        WindowSystem.attach(Start.find(app.getWindow().getDecorView(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
    }

    /**
     * Pumps 16 frames and sleeps 5 ms up to 50 times, stopping once the request is done, then
     * waits at most one more second for its answer.
     */
    static JSONObject answer(PendingRequest request) throws Exception {
        for (int i = 0; i < 50 && !request.isDone(); i++) {
            Start.runFrames(16);
            Thread.sleep(5);
        }
        return request.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void twoRequestsInFlightAreEachCompletedWithTheirOwnId() throws Exception {
        // This one carries no request_id, so the id it must come back with is whatever
        // getRequestId reports.
        PendingRequest first = new PendingRequest(new JSONObject("{\"q\":\"route\"}"));
        // An id given by the caller, here 77, is kept as it is.
        PendingRequest second = new PendingRequest(new JSONObject("{\"request_id\":77,\"q\":\"search\"}"));
        JsonBridge.getInstance().sendRequest(false, first);
        JsonBridge.getInstance().sendRequest(false, second);

        // Both requests are in flight before either is answered, so each answer must find its
        // request by id, not by order.
        JSONObject a = answer(first), b = answer(second);
        assertEquals(first.getRequestId(), a.getLong("request_id"));
        assertEquals("route", new JSONObject(a.getString("echo")).getString("q"));
        assertEquals(77, b.getLong("request_id"));
        assertEquals("search", new JSONObject(b.getString("echo")).getString("q"));
    }

    @Test
    public void answersForUnknownIdsOrNotJsonCompleteNothing() throws Exception {
        PendingRequest request = new PendingRequest(new JSONObject("{\"request_id\":5}"));
        JsonBridge.getInstance().sendRequest(false, request);
        // the engine answers on the bridge (id 0) before the request's own answer, in order
        Callback.instance().apiResponse(0, "{\"request_id\":6,\"echo\":\"other\"}");
        Callback.instance().apiResponse(0, "not json");
        Callback.instance().apiResponse(0, "{\"echo\":\"no id\"}");

        // None of the three answers above completes the request: one has another id, one is not
        // JSON and one has no id.
        JSONObject a = answer(request);
        assertEquals(5, a.getLong("request_id"));
        assertEquals("{\"request_id\":5}", a.getString("echo"));
    }
}
