/*
 * Keeps native code informed of connectivity: each connectivity broadcast, or a direct call to
 * updateNetworkState, sorts the active network into 0 for none, 1 for Wi-Fi or 2 for any other
 * connected type and passes that code to Natives.setNetworkState.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

    static int networkType;
    static long lastChangeTime;

    public static void updateNetworkState(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reset first, so a missing or disconnected network reports 0.
        networkType = 0;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            networkType = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        }

        Natives.setNetworkState(networkType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts with any other action are ignored.
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            return;

        updateNetworkState(context);
    }
}
