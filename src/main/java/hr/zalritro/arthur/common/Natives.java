/*
 * Java entry points into the native library, plus two helpers that read integer profile settings
 * through getProfileInt. Native code names each window by the long handle that createWindow
 * returns, and that handle is passed back to the paint, size, input, resource and destroy calls.
 * Callers shown here use dispatchState for HTTP progress, sizeChanged, requestPaint and key for
 * views, and setNetworkState for connectivity.
 */
package hr.zalritro.arthur.common;

public class Natives {

    public static boolean isForceSoftRendering() {
        // Only the exact value 1 counts as enabled; a missing setting reads as 0, and a value of 2
        // gives false.
        return Natives.getProfileInt("Main", "ForceSoftRendering", 0) == 1;
    }

    public static boolean isLegacyGpsEnabled() {
        return Natives.getProfileInt("GPS", "AndroidLegacyGPS", 0) == 1;
    }

    public native static int activateState();

    public static native boolean allApiProcessed();

    public static native int architecture();

    public static native int background(boolean forcePaint);

    public static native int backgroundFrame();

    public static native void carStateChanged(int carState, int notificationId);

    public static native void clearResources(long wnd);

    public static native void clearWrapper();

    public static native void createResources(long wnd, int dpi);

    /**
     * Returns the handle used by every later call for this window.
     */
    public static native long createWindow(int type, int width, int height, int dpi, int flags);

    public static native void destroyWindow(long wnd);

    /**
     * HttpCallback passes its handle, a state from 1 to 4, a chunk buffer or null, and a byte
     * count or HTTP status.
     */
    public static native void dispatchState(long id, short state, byte[] data, int status);

    public static native void enableDeadReckoningHelper(boolean enable, String tkitName);

    public static native void endSatellites();

    public native static void exit();

    public static native void finishRestore();

    public native static int getProfileInt(String section, String key, int def);

    public static native String getProfileString(String section, String key, String def);

    public native static int init(String dataPath, String secondaryStoragePath, String libraryPath, Object assets);

    public static native void initBilling(Object a);

    /**
     * Receives an HttpCallback instance whose handle is 0.
     */
    public static native void initHttpWrapper(Object httpCallback);

    public static native void initWrapper(Object callback);

    public static native boolean initialized();

    public native static boolean introFinished();

    public native static boolean isBackground();

    /**
     * key is an Android key code, 8 for delete, or a Unicode character, as MGLSurfaceView maps it;
     * pressed separates down from up.
     */
    public static native boolean key(long wnd, int key, int meta, boolean pressed);

    public static native int lockedOrientation();

    public static native void nmeaStringReceived(String string);

    public static native int paintFrame(long wnd, Object bitmap);

    public static native int processInputs();

    public static native void processRequest(String uri, String data, long id);

    /**
     * MGLSurfaceView sets forceRefreshSurface when it took a resize request that frame and redraws
     * only when this returns true.
     */
    public static native boolean requestPaint(long wnd, boolean forceRefreshSurface);

    public static native void satelliteData(boolean used, float elev, float azim, int prn, float snr);

    public static native void setBatteryLevel(int powerStatus);

    public static native void setCloudStatus(int status, String cloudLogs);

    public static native void setGpsStatus(boolean enabled);

    public static native void setInfoResult(boolean succeeded, String formattedAddress, String locality, String subLocality, String street, double offset, String code);

    public static native void setLocation(double lon, double lat, long time, float speed, float bearing, float accuracy, double altitude, float heading);

    public static native void setMessagingDeviceToken(int type, String token);

    /**
     * NetworkStateReceiver sends 0 for no connection, 1 for Wi-Fi and 2 for any other connected
     * network.
     */
    public static native void setNetworkState(int networkType);

    public static native void setPaymentResult(boolean succeeded, String token, String orderId, String packageName, String productId);

    public static native void setProfileInt(String section, String key, int value);

    public static native void setProfileString(String section, String key, String val);

    public static native void setResamplingFormat(int lockedChannel, int format, int osStrideFormat);

    /**
     * MGLSurfaceView passes the view DPI from App.getViewDpi.
     */
    public static native void sizeChanged(long wnd, int width, int height, int dpi);

    public static native void startSatellites(int count);

    /**
     * The ids, x and y arrays are parallel, and count gives how many entries in each are valid;
     * buttons has a bit for each pointer that is still down.
     */
    public static native void touchEvent(long wnd, int count, long[] ids, int[] x, int[] y, int buttons);

    public static native boolean useAppView();

    public static native boolean isNativeLocationEnabled();

    public static native boolean webViewCheckUrl(String url, long wnd);
}
