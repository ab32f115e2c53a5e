/*
 * Lets native code run HTTP requests through HttpURLConnection and reports their progress back
 * through Natives.dispatchState. Native code gets one wrapper per native handle from create, then
 * calls open, optionally setRequestHeader, then send, and reads the results through getStatusText
 * and the header getters. open must come first, because setRequestHeader and send do nothing
 * without the connection that open makes. send runs the request on its own thread. That thread
 * writes the body, reads the response in 4096-byte chunks and dispatches HEADERS_RECEIVED, then
 * LOADING for each chunk, then DONE. _headers and _statusText are written by that thread and read
 * by the getters, so the getters copy the field into a local before using it.
 */
package hr.zalritro.arthur.common;

import android.os.SystemClock;
import android.util.Log;

import hr.zalritro.arthur.common.utils.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * HTTP requester implementation for native code. Uses native calls only for state changes.
 */
public class HttpCallback {
    /**
     * Request state codes for Natives.dispatchState, numbered in the order a request moves through
     * them.
     */
    private static final short HTTP_STATE_UNSENT = 0;
    private static final short HTTP_STATE_OPENED = 1;
    private static final short HTTP_STATE_HEADERS_RECEIVED = 2;
    private static final short HTTP_STATE_LOADING = 3;
    private static final short HTTP_STATE_DONE = 4;

    /**
     * Maps each native handle to its wrapper, so create returns the same object for a repeated
     * handle. An entry is removed only by destroy.
     */
    private static Hashtable<Long, HttpCallback> sConnections = new Hashtable<>();

    /**
     * Native handle. It is 0 for the instance made by initializeNatives and after destroy; then
     * onStateChanged drops states and checkedDispatchState throws.
     */
    private long _self;
    private HttpURLConnection _connection;
    private Thread _sendThread;
    private Map<String, List<String>> _headers;
    private String _statusText;

    /**
     * Set by forceData; when true, doSendRequest tries to turn Wi-Fi off while the response is
     * read.
     */
    private boolean _force_data = false;

    /**
     * Read by the next open; a null or empty address means a direct connection.
     */
    private String _proxy_address;
    private int _proxy_port;

    private MobileConnection _mobile_conn;

    private HttpCallback(long self) {
        _self = self;
    }

    /**
     * Unlike onStateChanged, this throws once the native object is gone, which ends the read loop
     * in processResponse and drops the connection.
     */
    private void checkedDispatchState(short state, byte[] data, int status) throws ConnectionException {
        if (_self == 0)
            throw new ConnectionException("Native object destroyed");

        Natives.dispatchState(_self, state, data, status);
    }

    /** Called from native code to create new connection wrapper. */
    public static Object create(long self) {
        if (sConnections.containsKey(self))
            return sConnections.get(self);

        HttpCallback instance = new HttpCallback(self);
        sConnections.put(self, instance);
        return instance;
    }

    /**
     * Sends DONE with status 0, the marker of a failed or aborted request, then clears the headers
     * and status text so the getters return null and "".
     */
    private void disconnected() {
        onStateChanged(HTTP_STATE_DONE, 0);

        _headers = null;
        _statusText = "";
    }

    /**
     * Runs on the send thread. If the body cannot be written, the request is ended with DONE 0 and
     * no response is read.
     */
    private void doSendRequest(HttpURLConnection connection, String postData) {
        connection.setDoInput(true);
        if (postData != null && postData.length() > 0) {
            connection.setDoOutput(true);

            // Write the request data. This goes into OutputStream, and the POST request on wire is then prepared on getInputStream().
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData.getBytes("UTF-8"));
            } catch (IOException ex) {
                Logger.error(this, "doSendRequest - illegal post data" + ex.getMessage(), ex);
                disconnected();
                return;
            }
        }

        // Wi-Fi is turned off so the response is read over the mobile network; if that fails,
        // Wi-Fi is turned back on and the request goes over the active network.
        if (_force_data) {
            Logger.info("Forcing mobile connection");
            if (!getMobileConnection().disableWifi()) {
                Logger.warn("failed to force data connection");
                getMobileConnection().enableWifi();
            }
        }

        processResponse(connection);

        // Wi-Fi is re-enabled after every forced request, even if turning it off had failed.
        if (_force_data) {
            if (!getMobileConnection().enableWifi()) {
                Logger.warn("failed to switch to wifi connection");
            }
        }
    }

    /**
     * Synchronized, so concurrent callers get one shared MobileConnection, made on first use.
     */
    synchronized private MobileConnection getMobileConnection() {
        if (_mobile_conn == null) {
            _mobile_conn = new MobileConnection();
        }

        return _mobile_conn;
    }

    /**
     * Hands native code an instance with handle 0; its onStateChanged calls do nothing.
     */
    static void initializeNatives() {
        Natives.initHttpWrapper(new HttpCallback(0));
    }

    private void onStateChanged(short state, int status) {
        if (_self == 0)
            return;

        Natives.dispatchState(_self, state, null, status);
    }

    private void processResponse(HttpURLConnection connection) {
        InputStream inputStream = null;

        try {
            _headers = null;
            // getResponseCode sends the request and blocks until the status line arrives.
            int code = connection.getResponseCode();
            _statusText = connection.getResponseMessage();

            // HttpURLConnection throws here for error statuses such as 404, and the body then
            // comes from the error stream, which may be null.
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                Logger.warn(this, "cannot getInputStream " + e.getMessage());
                inputStream = connection.getErrorStream();
            }

            // Headers are stored before HEADERS_RECEIVED so native code handling that state can
            // already read them.
            _headers = connection.getHeaderFields();
            checkedDispatchState(HTTP_STATE_HEADERS_RECEIVED, null, 0);

            if (inputStream != null) {
                // The same buffer is reused for every chunk, and only its first read bytes are
                // valid in each call; a 10000-byte body might come as 4096, 4096 and 1808, though
                // a read may return fewer.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) > 0)
                    checkedDispatchState(HTTP_STATE_LOADING, buffer, read);

                inputStream.close();
            }

            // Success sends DONE with the HTTP code, while every failure path sends DONE with 0.
            checkedDispatchState(HTTP_STATE_DONE, null, code);
        } catch (ConnectionException ex) {
            Logger.warn(this, "onResponse: " + ex.getMessage());
            safeDisconnect(connection);
            disconnected();
        } catch (Throwable th) {
            Logger.warn(this, "onResponse: " + th.getMessage());
            disconnected();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable tt) {
                    Logger.warn(this, tt.getMessage());
                }
            }
        }
    }

    // Disconnecting can throw inside OkHttp; such failures are only logged.
    private static void safeDisconnect(HttpURLConnection c) {
        if (c == null)
            return;

        // The default message is logged for ArrayIndexOutOfBoundsException, the shorter one for
        // NullPointerException; a normal disconnect returns before any logging.
        String msg = "Bug in OkHttp library. Error closing connection correctly. Should happen only on Android L. ";
        try {
            c.disconnect();
            return;
        } catch (NullPointerException npe) {
            msg = "Bug in OkHttp library. Error closing connection correctly.";
        } catch (ArrayIndexOutOfBoundsException aioobe) {
        }
        Logger.warn(msg);
    }

    /**
     * Called by open before the wrapper is reused. Dropping the connection makes a blocked read
     * fail, and then the caller waits up to 10 seconds for the send thread; the reference is
     * cleared even if the thread is still alive.
     */
    private void waitForThread() {
        Thread thread = _sendThread;
        if (thread == null || !thread.isAlive())
            return;

        try {
            safeDisconnect(_connection);
            _connection = null;
            Log.e("zalritro HTTP", "kill start: " + SystemClock.currentThreadTimeMillis());
            thread.join(10000);
            Log.e("zalritro HTTP", "kill end:   " + SystemClock.currentThreadTimeMillis());
        } catch (InterruptedException ex) {
            Logger.error(this, "HTTP thread wait()", ex);
        }

        _sendThread = null;
    }

    /**
     * Called from native code to abort HTTP connection.
     */
    public void abort() {
        if (_connection != null) {
            final HttpURLConnection local = _connection;
            new Thread(() -> safeDisconnect(local)).start();
            _connection = null;
        }
        disconnected();
    }

    /**
     * Called from native code to destroy HTTP connection. Native API will be unavailable after this.
     */
    public void destroy() {
        if (sConnections.containsKey(_self))
            sConnections.remove(_self);

        abort();
        _self = 0L;
    }

    /**
     * Called from native code to force data connection.
     */
    public void forceData(boolean force) {
        _force_data = force;
    }

    /**
     * Called from native code to get all response headers.
     * @return String populated with all headers values, separated by \r\n.
     */
    public String getAllResponseHeaders() {
        String result = null;
        Map<String, List<String>> headers = _headers;
        if (headers != null) {
            StringBuilder sb = new StringBuilder();
            for (String name : headers.keySet()) {
                sb.append(name).append(": ");
                List<String> value = headers.get(name);
                if (value.size() == 1) {
                    sb.append(value.get(0));
                } else {
                    for (String s : value)
                        sb.append(s).append(";");
                    sb.delete(sb.length() - 1, sb.length());
                }
                sb.append("\r\n");
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Called from native code to get specific response header.
     * @param header Name of response header.
     * @return Empty string if header is missing. String populated with all header values if multiple headers with same name. Otherwise containing header value.
     */
    public String getResponseHeader(String header) {
        // The lookup uses the name exactly as given. Two values "a" and "b" give "a;b".
        Map<String, List<String>> headers = _headers;
        if (headers != null) {
            if (headers.containsKey(header)) {
                List<String> value = headers.get(header);
                if (value.size() == 1) {
                    return value.get(0);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (String s : value)
                        sb.append(s).append(';');
                    sb.delete(sb.length() - 1, sb.length());
                    return sb.toString();
                }
            }
        }
        return "";
    }

    /** Called from native code to get status code. */
    public int getStatus() {
        return 0;
    }

    /** Called from native code to get status text. */
    public String getStatusText() {
        return _statusText;
    }

    /** Called from native code. */
    public boolean open(String method, String uri, boolean asynch, String userName, String password) {
        Logger.info("HTTP connection uri = " + uri);

        // A synchronous request is only warned about; it still runs on the send thread.
        if (!asynch)
            Logger.warn("Networking in main thread is not allowed in android");

        // The earlier send thread is stopped before _connection is replaced, so it cannot keep
        // using the old connection.
        waitForThread();

        _statusText = "";
        _headers = null;

        boolean result = false;

        try {
            URL url = new URL(uri);
            if (_proxy_address != null && _proxy_address.length() != 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxy_address, _proxy_port));
                _connection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                _connection = (HttpURLConnection) url.openConnection();
            }
            // openConnection does not connect, so the method and headers can still be set here;
            // OPENED is sent only after this setup succeeds.
            _connection.setRequestMethod(method);

            if (userName != null && userName.length() > 0) {
                // Sends HTTP Basic authentication built from "user:password".
                String credentials = Base64Encoder.encode((userName + ":" + password).getBytes());
                _connection.setRequestProperty("Authorization", "Basic " + credentials);
            }

            onStateChanged(HTTP_STATE_OPENED, 0);
            result = true;
        } catch (Exception ex) {
            Logger.warn(this, ex.getMessage());

            safeDisconnect(_connection);
            _connection = null;
            onStateChanged(HTTP_STATE_DONE, 0);
        }

        return result;
    }

    /** Called from native code. */
    public void send(final String data) {
        // Does nothing before open, after abort or after destroy.
        if (_connection == null)
            return;

        if (_self == 0L)
            return;

        // The thread keeps its own reference, so a later open or abort that reassigns _connection
        // does not change what it reads.
        final HttpURLConnection local = _connection;

        // Only one send thread is tracked; calling send twice without open overwrites the
        // reference. A finished thread clears the reference only while it is still its own.
        _sendThread = new Thread(() -> {
            doSendRequest(local, data);
            if (_sendThread == Thread.currentThread())
                _sendThread = null;
        });

        _sendThread.start();
    }

    /** Called from native code. */
    public void setProxy(String address, int port) {
        // Takes effect at the next open.
        _proxy_address = address;
        _proxy_port = port;
    }

    /** Called from native code. */
    public boolean setRequestHeader(String header) {
        // Must come after open; setting request properties on HttpURLConnection after it has
        // connected throws IllegalStateException.
        if (_connection == null)
            return false;

        // Splits at the first colon only and trims the value, so "X-Time: 10:30" gives name
        // "X-Time" and value "10:30".
        String[] parts = header.split(":", 2);
        _connection.setRequestProperty(parts[0], parts[1].trim());
        return true;
    }
}
