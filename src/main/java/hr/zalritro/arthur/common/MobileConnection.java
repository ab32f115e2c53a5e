/*
 * Temporarily moves traffic from Wi-Fi to the mobile network and back. disableWifi records in
 * wifiDisabled whether Wi-Fi was enabled or enabling, then disconnects it and waits for a mobile
 * connection. enableWifi acts only when the preceding disableWifi recorded such a disconnect; it
 * reconnects Wi-Fi and waits for it, and otherwise just returns true. Both waits go through
 * forceConnection, which reads state via the API-level-appropriate lookup in getNetworkState.
 */
package hr.zalritro.arthur.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

@SuppressWarnings("deprecation")
class MobileConnection
{
    private boolean wifiDisabled = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static NetworkInfo.State getStateForType(ConnectivityManager manager, int type) {
        Network[] networks = manager.getAllNetworks();
        NetworkInfo networkInfo = null;
        for (Network net : networks) {
            networkInfo = manager.getNetworkInfo(net);
            if (networkInfo != null && networkInfo.getType() == type) {
                break;
            }
        }
        // The loop leaves networkInfo on the last network it examined, so the type is checked
        // again. With only a Wi-Fi network present and the mobile type requested, the result is
        // UNKNOWN.
        return (networkInfo != null && networkInfo.getType() == type) ? networkInfo.getState() : NetworkInfo.State.UNKNOWN;
    }

    private static NetworkInfo.State getLegacyState(ConnectivityManager manager, int type) {
        NetworkInfo networkInfo = manager.getNetworkInfo(type);
        return (networkInfo != null) ? networkInfo.getState() : NetworkInfo.State.UNKNOWN;
    }

    private static NetworkInfo.State getNetworkState(ConnectivityManager manager, int type) {
        // Before Lollipop the per-type lookup is used; from Lollipop on, all networks are scanned.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ? getLegacyState(manager, type)
                : getStateForType(manager, type);
    }

    private static boolean forceConnection(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            Logger.debug("ConnectivityManager is null, cannot try to force a mobile connection");
            return false;
        }

        NetworkInfo.State state = getNetworkState(manager, type);

        // UNKNOWN, which includes the case where no info for this type exists, is treated as
        // failure without waiting.
        if (state == NetworkInfo.State.UNKNOWN) {
            return false;
        }

        if (state == NetworkInfo.State.CONNECTED) {
            return true;
        }

        // forcing connection to network interface
        for (int i = 0; i < 20; i++) {
            // Polls up to 20 times, one second apart, so it waits about 20 s at most. It stops
            // early on CONNECTED, on UNKNOWN or on interrupt, and only a final CONNECTED state
            // returns true.
            try {
                state = getNetworkState(manager, type);
                if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.UNKNOWN) {
                    Thread.sleep(1000L);
                } else {
                    break;
                }
            }
            catch (InterruptedException ignored) {
                break;
            }
        }

        return state == NetworkInfo.State.CONNECTED;
    }

    final boolean disableWifi() {
        wifiDisabled = false;

        Context context = AppClass.getInstance();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            // A missing WifiManager counts as success, with nothing recorded to restore.
            return true;
        }

        int wifiState = wifi.getWifiState();
        wifiDisabled = (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING);

        if (!wifiDisabled) {
            return true;
        }

        wifi.disconnect();
        return forceConnection(context, ConnectivityManager.TYPE_MOBILE);
    }

    final boolean enableWifi() {
        if (wifiDisabled) {
            wifiDisabled = false;

            Context context = AppClass.getInstance();

            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // wifiDisabled is already cleared at this point, so a missing WifiManager ends the
            // restore with false and later calls return true.
            if (wifi == null) {
                return false;
            }

            wifi.reconnect();

            return forceConnection(context, ConnectivityManager.TYPE_WIFI);
        } else {
            return true;
        }
    }
}
