// Host stand-in for the native engine libArthur, which is absent: a Robolectric shadow of
// hr.zalritro.arthur.common.Natives. It keeps a profile store and windows, paints a plain frame
// into the bitmap it is given, answers API requests through Callback.apiResponse, and records
// everything the Java side sends it in public static fields that runs and tests can read.
package hr.zalritro.arthur.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.Natives;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Natives.class)
public class ShadowNatives {

    /** Background of every painted frame (opaque dark blue). */
    public static final int FRAME_BACKGROUND = 0xFF203060;
    /** Colour of the square that moves one step to the right on every painted frame. */
    public static final int FRAME_MARKER = 0xFFFFC000;
    /** Side of the moving square in pixels. */
    public static final int MARKER_SIZE = 16;

    // ---- records of what the Java side sent ----

    public record Window(long handle, int type, int width, int height, int dpi, int flags) {}

    public record Size(long wnd, int width, int height, int dpi) {}

    public record Location(double lon, double lat, long time, float speed, float bearing,
                           float accuracy, double altitude, float heading) {}

    /** Arguments in Natives' order; the billing callers pass (succeeded, productId, purchase data, message, store). */
    public record PaymentResult(boolean succeeded, String token, String orderId, String packageName,
                                String productId) {}

    public record CloudStatus(int status, String cloudLogs) {}

    /** One dispatchState call; data holds a copy of the bytes the call carried (for LOADING, the first status bytes). */
    public record HttpState(long id, short state, byte[] data, int status) {}

    public record MessagingToken(int type, String token) {}

    public record Satellite(boolean used, float elev, float azim, int prn, float snr) {}

    public record Key(long wnd, int key, int meta, boolean pressed) {}

    public record Touch(long wnd, int count, long[] ids, int[] x, int[] y, int buttons) {}

    public record CarState(int carState, int notificationId) {}

    public record WebViewUrl(String url, long wnd) {}

    public record InfoResult(boolean succeeded, String formattedAddress, String locality,
                             String subLocality, String street, double offset, String code) {}

    public record ApiCall(String uri, String data, long id) {}

    public record ApiAnswer(int id, String text) {}

    public record InitCall(String dataPath, String secondaryStoragePath, String libraryPath, Object assets) {}

    // ---- state: all cleared by reset() ----

    /** Profile values by section, then key; ints are stored as their decimal text. */
    public static final Map<String, Map<String, String>> profile = new LinkedHashMap<>();

    /** Open windows by handle; handles start at 1 and only grow, across resets too, as the app's
     * registries may still hold earlier handles. */
    public static final Map<Long, Window> windows = new LinkedHashMap<>();
    /** Last size reported for each window (sizeChanged). */
    public static final Map<Long, Size> sizes = new LinkedHashMap<>();
    /** Frames painted into a bitmap, by window. */
    public static final Map<Long, Integer> framesPainted = new LinkedHashMap<>();
    /** Windows with resources created (createResources) and not yet cleared. */
    public static final List<Long> windowsWithResources = new CopyOnWriteArrayList<>();
    public static final List<Long> destroyedWindows = new CopyOnWriteArrayList<>();

    public static final List<InitCall> inits = new CopyOnWriteArrayList<>();
    /** What init answers; a negative value makes the app treat native init as failed. */
    public static int initResult = 0;
    public static boolean initialized;
    public static boolean exited;
    public static boolean background;
    /** What webViewCheckUrl answers. */
    public static boolean webViewAllow = true;
    /** What useAppView answers: true picks the software-painted AppView (no GL runs on the host). */
    public static boolean useAppView = true;
    /** What isNativeLocationEnabled answers. */
    public static boolean nativeLocationEnabled = false;
    /** What lockedOrientation answers: 0 none, 1 portrait, 2 landscape (Configuration's values). */
    public static int lockedOrientation = 0;
    /** What processInputs answers: -2 asks for a restart, another negative value ends the app. */
    public static int inputResult = 0;

    public static Object wrapper;
    public static Object httpWrapper;
    public static Object billing;

    public static final List<Location> locations = new CopyOnWriteArrayList<>();
    public static final List<Boolean> gpsStatuses = new CopyOnWriteArrayList<>();
    public static final List<Integer> networkStates = new CopyOnWriteArrayList<>();
    public static final List<Integer> batteryLevels = new CopyOnWriteArrayList<>();
    public static final List<PaymentResult> paymentResults = new CopyOnWriteArrayList<>();
    public static int restoresFinished;
    public static final List<CloudStatus> cloudStatuses = new CopyOnWriteArrayList<>();
    public static final List<HttpState> httpStates = new CopyOnWriteArrayList<>();
    public static final List<MessagingToken> messagingTokens = new CopyOnWriteArrayList<>();
    /** Satellite batches completed by endSatellites, in order. */
    public static final List<List<Satellite>> satelliteBatches = new CopyOnWriteArrayList<>();
    /** The count passed to the last startSatellites. */
    public static int satelliteCount;
    public static final List<String> nmeaStrings = new CopyOnWriteArrayList<>();
    public static final List<Key> keys = new CopyOnWriteArrayList<>();
    public static final List<Touch> touches = new CopyOnWriteArrayList<>();
    public static final List<CarState> carStates = new CopyOnWriteArrayList<>();
    public static final List<WebViewUrl> webViewUrls = new CopyOnWriteArrayList<>();
    public static final List<InfoResult> infoResults = new CopyOnWriteArrayList<>();
    public static final List<String> deadReckoning = new CopyOnWriteArrayList<>();
    public static final List<int[]> resamplingFormats = new CopyOnWriteArrayList<>();

    /** Every processRequest call, in order. */
    public static final List<ApiCall> apiRequests = new CopyOnWriteArrayList<>();
    /** Every answer given through Callback.apiResponse, in order. */
    public static final List<ApiAnswer> apiAnswers = new CopyOnWriteArrayList<>();

    private static final List<ApiCall> pending = new ArrayList<>();
    private static final List<Satellite> satelliteBatch = new ArrayList<>();
    private static long nextWindow = 1;

    @Resetter
    public static synchronized void reset() {
        profile.clear();
        windows.clear();
        sizes.clear();
        framesPainted.clear();
        windowsWithResources.clear();
        destroyedWindows.clear();
        inits.clear();
        initResult = 0;
        initialized = false;
        exited = false;
        background = false;
        webViewAllow = true;
        useAppView = true;
        nativeLocationEnabled = false;
        lockedOrientation = 0;
        inputResult = 0;
        wrapper = null;
        httpWrapper = null;
        billing = null;
        locations.clear();
        gpsStatuses.clear();
        networkStates.clear();
        batteryLevels.clear();
        paymentResults.clear();
        restoresFinished = 0;
        cloudStatuses.clear();
        httpStates.clear();
        messagingTokens.clear();
        satelliteBatches.clear();
        satelliteCount = 0;
        nmeaStrings.clear();
        keys.clear();
        touches.clear();
        carStates.clear();
        webViewUrls.clear();
        infoResults.clear();
        deadReckoning.clear();
        resamplingFormats.clear();
        apiRequests.clear();
        apiAnswers.clear();
        pending.clear();
        satelliteBatch.clear();
    }

    /** The body of one HTTP request: the bytes of its LOADING calls joined in order. */
    public static byte[] httpBody(long id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (HttpState s : httpStates) {
            if (s.id() == id && s.data() != null)
                out.write(s.data(), 0, s.data().length);
        }
        return out.toByteArray();
    }

    /** Requests taken by processRequest and not answered yet. */
    public static synchronized int pendingRequests() {
        return pending.size();
    }

    /** The text answered for a request: a JSON object with the request's request_id (if its data has one), uri and echo. */
    public static String answerFor(String uri, String data) {
        JSONObject answer = new JSONObject();
        try {
            if (data != null && data.trim().startsWith("{")) {
                try {
                    JSONObject request = new JSONObject(data);
                    if (request.has("request_id"))
                        answer.put("request_id", request.get("request_id"));
                } catch (JSONException e) {
                    // not JSON: echoed as text only
                }
            }
            answer.put("uri", uri == null ? JSONObject.NULL : uri);
            answer.put("echo", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer.toString();
    }

    /** Answers the queued requests; they stay queued while Callback has no instance. */
    private static void answerPending() {
        Callback callback = Callback.instance();
        if (callback == null)
            return;
        List<ApiCall> batch;
        synchronized (ShadowNatives.class) {
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        for (ApiCall call : batch) {
            String text = answerFor(call.uri(), call.data());
            apiAnswers.add(new ApiAnswer((int) call.id(), text));
            callback.apiResponse((int) call.id(), text);
        }
    }

    private static synchronized String profileValue(String section, String key) {
        Map<String, String> values = profile.get(section);
        return values == null ? null : values.get(key);
    }

    private static synchronized void putProfile(String section, String key, String value) {
        profile.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, value);
    }

    // ---- the natives ----

    @Implementation
    protected static int activateState() {
        return 0;
    }

    @Implementation
    protected static synchronized boolean allApiProcessed() {
        return pending.isEmpty();
    }

    @Implementation
    protected static int architecture() {
        return 0;
    }

    @Implementation
    protected static int background(boolean forcePaint) {
        background = forcePaint;
        return 0;
    }

    @Implementation
    protected static int backgroundFrame() {
        answerPending();
        return 0;
    }

    @Implementation
    protected static void carStateChanged(int carState, int notificationId) {
        carStates.add(new CarState(carState, notificationId));
    }

    @Implementation
    protected static void clearResources(long wnd) {
        windowsWithResources.remove(Long.valueOf(wnd));
    }

    @Implementation
    protected static void clearWrapper() {
        wrapper = null;
    }

    @Implementation
    protected static void createResources(long wnd, int dpi) {
        if (!windowsWithResources.contains(wnd))
            windowsWithResources.add(wnd);
    }

    @Implementation
    protected static synchronized long createWindow(int type, int width, int height, int dpi, int flags) {
        long handle = nextWindow++;
        windows.put(handle, new Window(handle, type, width, height, dpi, flags));
        framesPainted.put(handle, 0);
        return handle;
    }

    @Implementation
    protected static synchronized void destroyWindow(long wnd) {
        if (windows.remove(wnd) != null)
            destroyedWindows.add(wnd);
        windowsWithResources.remove(Long.valueOf(wnd));
    }

    @Implementation
    protected static void dispatchState(long id, short state, byte[] data, int status) {
        byte[] copy = null;
        if (data != null) {
            // For LOADING the status is the chunk length; the buffer may be longer and reused.
            int length = (state == 3) ? Math.max(0, Math.min(status, data.length)) : data.length;
            copy = Arrays.copyOf(data, length);
        }
        httpStates.add(new HttpState(id, state, copy, status));
    }

    @Implementation
    protected static void enableDeadReckoningHelper(boolean enable, String tkitName) {
        deadReckoning.add((enable ? "on:" : "off:") + tkitName);
    }

    @Implementation
    protected static synchronized void endSatellites() {
        satelliteBatches.add(List.copyOf(satelliteBatch));
        satelliteBatch.clear();
    }

    @Implementation
    protected static void exit() {
        exited = true;
    }

    @Implementation
    protected static void finishRestore() {
        restoresFinished++;
    }

    @Implementation
    protected static int getProfileInt(String section, String key, int def) {
        String value = profileValue(section, key);
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Implementation
    protected static String getProfileString(String section, String key, String def) {
        String value = profileValue(section, key);
        return value == null ? def : value;
    }

    @Implementation
    protected static int init(String dataPath, String secondaryStoragePath, String libraryPath, Object assets) {
        inits.add(new InitCall(dataPath, secondaryStoragePath, libraryPath, assets));
        if (initResult >= 0)
            initialized = true;
        return initResult;
    }

    @Implementation
    protected static void initBilling(Object a) {
        billing = a;
    }

    @Implementation
    protected static void initHttpWrapper(Object httpCallback) {
        httpWrapper = httpCallback;
    }

    @Implementation
    protected static void initWrapper(Object callback) {
        wrapper = callback;
    }

    @Implementation
    protected static boolean initialized() {
        return initialized;
    }

    @Implementation
    protected static boolean introFinished() {
        return initialized;
    }

    @Implementation
    protected static boolean isBackground() {
        return background;
    }

    @Implementation
    protected static boolean key(long wnd, int key, int meta, boolean pressed) {
        keys.add(new Key(wnd, key, meta, pressed));
        return true;
    }

    @Implementation
    protected static int lockedOrientation() {
        return lockedOrientation;
    }

    @Implementation
    protected static void nmeaStringReceived(String string) {
        nmeaStrings.add(string);
    }

    /**
     * Paints a Bitmap argument: the background colour, a frame around the edge and a square that
     * moves MARKER_SIZE pixels right on each frame (wrapping). Any other argument (the GL path
     * passes null) is only counted. Answers 0, a painted frame.
     */
    @Implementation
    protected static int paintFrame(long wnd, Object bitmap) {
        int frame;
        synchronized (ShadowNatives.class) {
            frame = framesPainted.getOrDefault(wnd, 0) + 1;
            framesPainted.put(wnd, frame);
        }
        if (bitmap instanceof Bitmap)
            paint((Bitmap) bitmap, frame);
        return 0;
    }

    /** What paintFrame draws as frame number frame (counted from 1) of a window. */
    public static void paint(Bitmap bitmap, int frame) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap.eraseColor(FRAME_BACKGROUND);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        canvas.drawRect(1, 1, w - 1, h - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FRAME_MARKER);
        int columns = Math.max(1, w / MARKER_SIZE);
        int x = ((frame - 1) % columns) * MARKER_SIZE;
        int y = Math.max(0, (h - MARKER_SIZE) / 2);
        canvas.drawRect(x, y, x + MARKER_SIZE, y + MARKER_SIZE, paint);
    }

    @Implementation
    protected static int processInputs() {
        answerPending();
        return inputResult;
    }

    @Implementation
    protected static void processRequest(String uri, String data, long id) {
        ApiCall call = new ApiCall(uri, data, id);
        apiRequests.add(call);
        synchronized (ShadowNatives.class) {
            pending.add(call);
        }
    }

    @Implementation
    protected static boolean requestPaint(long wnd, boolean forceRefreshSurface) {
        synchronized (ShadowNatives.class) {
            return windows.containsKey(wnd);
        }
    }

    @Implementation
    protected static synchronized void satelliteData(boolean used, float elev, float azim, int prn, float snr) {
        satelliteBatch.add(new Satellite(used, elev, azim, prn, snr));
    }

    @Implementation
    protected static void setBatteryLevel(int powerStatus) {
        batteryLevels.add(powerStatus);
    }

    @Implementation
    protected static void setCloudStatus(int status, String cloudLogs) {
        cloudStatuses.add(new CloudStatus(status, cloudLogs));
    }

    @Implementation
    protected static void setGpsStatus(boolean enabled) {
        gpsStatuses.add(enabled);
    }

    @Implementation
    protected static void setInfoResult(boolean succeeded, String formattedAddress, String locality,
                                        String subLocality, String street, double offset, String code) {
        infoResults.add(new InfoResult(succeeded, formattedAddress, locality, subLocality, street, offset, code));
    }

    @Implementation
    protected static void setLocation(double lon, double lat, long time, float speed, float bearing,
                                      float accuracy, double altitude, float heading) {
        locations.add(new Location(lon, lat, time, speed, bearing, accuracy, altitude, heading));
    }

    @Implementation
    protected static void setMessagingDeviceToken(int type, String token) {
        messagingTokens.add(new MessagingToken(type, token));
    }

    @Implementation
    protected static void setNetworkState(int networkType) {
        networkStates.add(networkType);
    }

    @Implementation
    protected static void setPaymentResult(boolean succeeded, String token, String orderId,
                                           String packageName, String productId) {
        paymentResults.add(new PaymentResult(succeeded, token, orderId, packageName, productId));
    }

    @Implementation
    protected static void setProfileInt(String section, String key, int value) {
        putProfile(section, key, Integer.toString(value));
    }

    @Implementation
    protected static void setProfileString(String section, String key, String val) {
        putProfile(section, key, val);
    }

    @Implementation
    protected static void setResamplingFormat(int lockedChannel, int format, int osStrideFormat) {
        resamplingFormats.add(new int[] {lockedChannel, format, osStrideFormat});
    }

    @Implementation
    protected static synchronized void sizeChanged(long wnd, int width, int height, int dpi) {
        sizes.put(wnd, new Size(wnd, width, height, dpi));
    }

    @Implementation
    protected static synchronized void startSatellites(int count) {
        satelliteCount = count;
        satelliteBatch.clear();
    }

    /** As TouchForwarder passes them: the pointer count, the arrays, then the mask of pointers still down. */
    @Implementation
    protected static void touchEvent(long wnd, int count, long[] ids, int[] x, int[] y, int buttons) {
        touches.add(new Touch(wnd, count,
                ids == null ? null : Arrays.copyOf(ids, Math.min(count, ids.length)),
                x == null ? null : Arrays.copyOf(x, Math.min(count, x.length)),
                y == null ? null : Arrays.copyOf(y, Math.min(count, y.length)),
                buttons));
    }

    @Implementation
    protected static boolean useAppView() {
        return useAppView;
    }

    @Implementation
    protected static boolean isNativeLocationEnabled() {
        return nativeLocationEnabled;
    }

    @Implementation
    protected static boolean webViewCheckUrl(String url, long wnd) {
        webViewUrls.add(new WebViewUrl(url, wnd));
        return webViewAllow;
    }
}
