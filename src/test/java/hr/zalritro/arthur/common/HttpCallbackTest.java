package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.ShadowNatives.HttpState;
import hr.zalritro.arthur.host.Start;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class HttpCallbackTest {
    /**
     * The bytes vary by position, so a truncated or shifted body fails the array comparison.
     */
    static final byte[] BIG = new byte[10000];
    static { for (int i = 0; i < BIG.length; i++) BIG[i] = (byte) (i * 7); }

    HttpServer server;
    String base;
    /**
     * The handler runs on pool threads while the test reads this list.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Holds /slow in the middle of its body until the test or tearDown releases it.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final ExecutorService pool = Executors.newCachedThreadPool();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Released before stop so that a handler still blocked in /slow can return.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    void handle(HttpExchange x) throws java.io.IOException {
        String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
        seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Authorization")
                + " " + x.getRequestHeaders().getFirst("X-Tag") + " " + body);
        String path = x.getRequestURI().getPath();
        x.getResponseHeaders().add("X-Reply", "one");
        x.getResponseHeaders().add("X-Reply", "two");
        try (OutputStream out = x.getResponseBody()) {
            if (path.equals("/missing")) {
                x.sendResponseHeaders(404, 4);
                out.write("nope".getBytes());
            } else if (path.equals("/slow")) {
                // Length 0 sends a body of unknown length; the flushed 4096 bytes reach the client
                // while the rest waits.
                x.sendResponseHeaders(200, 0);
                out.write(BIG, 0, 4096);
                out.flush();
                // The wait is bounded so that a missed release cannot hang the server.
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            } else {
                x.sendResponseHeaders(200, BIG.length);
                out.write(BIG);
            }
        } catch (java.io.IOException e) {
            // the client went away
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about 5 seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<Short> states(long id) {
        List<Short> out = new ArrayList<>();
        for (HttpState s : ShadowNatives.httpStates)
            if (s.id() == id && (out.isEmpty() || out.get(out.size() - 1) != s.state())) out.add(s.state());
        return out;
    }

    static HttpState last(long id) {
        HttpState l = null;
        for (HttpState s : ShadowNatives.httpStates) if (s.id() == id) l = s;
        return l;
    }

    static boolean done(long id) {
        HttpState l = last(id);
        // State 4 marks a finished request.
        return l != null && l.state() == 4;
    }

    @Test
    public void engineRequestReachesTheEngine() throws Exception {
        Start.launch();
        assertTrue(ShadowNatives.httpWrapper instanceof HttpCallback);

        HttpCallback h = (HttpCallback) HttpCallback.create(11);
        // create returns the existing object for an id that is already registered.
        assertSame(h, HttpCallback.create(11));
        assertNull(h.getAllResponseHeaders());
        assertTrue(h.open("POST", base + "/data?q=1", true, "user", "pw"));
        // Only the first colon splits name from value, so the value keeps "a:b".
        assertTrue(h.setRequestHeader("X-Tag: a:b"));
        h.send("name=value");
        waitFor(() -> done(11));

        assertEquals(Arrays.asList((short) 1, (short) 2, (short) 3, (short) 4), states(11));
        assertEquals(200, last(11).status());
        assertArrayEquals(BIG, ShadowNatives.httpBody(11));
        // The user and password passed to open become a Basic Authorization header.
        assertEquals("POST /data?q=1 Basic dXNlcjpwdw== a:b name=value", seen.get(0));
        // the JDK connection lists a header's values in reverse
        assertEquals("two;one", h.getResponseHeader("X-reply"));
        // A missing header gives an empty string, not null.
        assertEquals("", h.getResponseHeader("X-None"));
        String all = h.getAllResponseHeaders();
        assertTrue(all, all.contains("X-reply: two;one\r\n"));
        assertTrue(all, all.contains("Content-length: 10000\r\n"));
        // The status line is listed under a null name.
        assertTrue(all, all.contains("null: HTTP/1.1 200 OK\r\n"));
    }

    @Test
    public void errorStatusAndMistakes() throws Exception {
        HttpCallback h = (HttpCallback) HttpCallback.create(21);
        // A header set before open is refused.
        assertFalse(h.setRequestHeader("X-Tag: early"));
        h.send("ignored");
        assertFalse(h.open("GET", "no scheme", true, null, null));
        // Sending before open and opening a URL with no scheme leave a single finished state with
        // status 0.
        assertEquals(Arrays.asList((short) 4), states(21));
        assertEquals(0, last(21).status());

        // An empty user name sends no Authorization header.
        assertTrue(h.open("GET", base + "/missing", true, "", null));
        h.send("");
        // The early finished state already satisfies done, so the wait also requires a newer
        // entry.
        waitFor(() -> ShadowNatives.httpStates.size() > 1 && done(21));
        assertEquals(404, last(21).status());
        assertEquals("nope", new String(ShadowNatives.httpBody(21)));
        assertEquals("GET /missing null null ", seen.get(0));
    }

    @Test
    public void proxyAndForceData() throws Exception {
        HttpCallback h = (HttpCallback) HttpCallback.create(31);
        // Through the proxy the full URL reaches the server, so the host engine.invalid is never
        // contacted itself.
        h.setProxy("127.0.0.1", server.getAddress().getPort());
        assertTrue(h.open("GET", "http://engine.invalid/via", true, null, null));
        h.send(null);
        waitFor(() -> done(31));
        assertEquals("GET http://engine.invalid/via null null ", seen.get(0));

        // forcing mobile data: the only network listed is gone when its info is asked for
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks())
            shadowOf(cm).removeNetwork(n);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(5), null);
        // An empty host clears the proxy again.
        h.setProxy("", 0);
        h.forceData(true);
        // Cleared so that done(31) does not match the first request's finished state.
        ShadowNatives.httpStates.clear();
        assertTrue(h.open("GET", base + "/direct", true, null, null));
        h.send(null);
        waitFor(() -> done(31));
        assertEquals(200, last(31).status());
        assertEquals("GET /direct null null ", seen.get(1));
    }

    @Test
    public void abortAndDestroyInTheMiddleOfABody() throws Exception {
        HttpCallback[] h = new HttpCallback[2];
        for (int i = 0; i < 2; i++) {
            h[i] = (HttpCallback) HttpCallback.create(41 + i);
            assertTrue(h[i].open("GET", base + "/slow", true, null, null));
            h[i].send(null);
            long id = 41 + i;
            // Waits for the first 4096 bytes so that abort and destroy happen in the middle of the
            // body.
            waitFor(() -> ShadowNatives.httpBody(id).length == 4096);
        }
        h[0].abort();
        // Abort reports a finished state with status 0 at once and clears the headers, but the
        // object stays registered under its id.
        assertEquals(0, last(41).status());
        assertEquals(Arrays.asList((short) 1, (short) 2, (short) 3, (short) 4), states(41));
        assertNull(h[0].getAllResponseHeaders());
        assertSame(h[0], HttpCallback.create(41));

        h[1].destroy();
        // Any state added after this point must not belong to the destroyed request.
        int count = ShadowNatives.httpStates.size();
        assertEquals(4, last(42).state());
        assertEquals(0, last(42).status());
        // the server ends the body: the destroyed request's thread must not reach the engine (the
        // aborted one may, on this host: the JDK's disconnect waits for the blocked read)
        release.countDown();
        // Gives the reading threads time to run after the body ends.
        Thread.sleep(500);
        for (HttpState s : ShadowNatives.httpStates.subList(count, ShadowNatives.httpStates.size()))
            assertNotEquals(42, s.id());
        // Destroy unregisters the id, so create builds a new object.
        assertNotSame(h[1], HttpCallback.create(42));
    }

    @Test
    public void trustAllSetsFactoryAndVerifier() throws Exception {
        // openConnection does not connect, so nothing needs to listen on port 1.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:1/").openConnection();
        SslUtils.trustAll(c);
        assertSame(SslUtils.getSocketFactory(c), c.getSSLSocketFactory());
        assertTrue(c.getHostnameVerifier() instanceof AllowAllHostnameVerifier);
        // A plain HTTP connection must be accepted without an exception.
        SslUtils.trustAll((HttpURLConnection) new URL(base).openConnection());
    }
}
