package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;

import hr.zalritro.arthur.host.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    @Test
    public void connectivityChangesReachTheEngine() {
        App app = Start.launch().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object[][] changes = {
                {ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED},
                {ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED},
                {ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED},
                {null, null}};
        // Expected states: Wi-Fi connected gives 1, disconnected 0, mobile connected 2, no active
        // network 0.
        for (Object[] c : changes) {
            shadowOf(cm).setActiveNetworkInfo(c[0] == null ? null : ShadowNetworkInfo.newInstance(null,
                    (Integer) c[0], 0, true, (NetworkInfo.State) c[1]));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling delivers each broadcast before the network info is changed again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the first is App's own reading at start: the host starts on a mobile network
        assertEquals(List.of(2, 1, 0, 2, 0), ShadowNatives.networkStates);
    }
}
