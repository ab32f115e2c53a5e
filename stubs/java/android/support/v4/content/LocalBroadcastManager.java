/*
 * Stand-in for the old Android support library's LocalBroadcastManager, which no registry serves:
 * an in-process broadcaster. Receivers are matched with IntentFilter.match on the intent's
 * action, type, scheme, data and categories. sendBroadcast delivers later on the main thread;
 * sendBroadcastSync delivers at once on the calling thread. A receiver unregistered before a
 * posted delivery runs does not get it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** The one manager of this process; the first caller's application context is kept. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new LocalBroadcastManager(app != null ? app : context);
            }
            return instance;
        }
    }

    /** Adds a filter for the receiver; a receiver may be registered with several filters. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            List<IntentFilter> filters = receivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>();
                receivers.put(receiver, filters);
            }
            filters.add(filter);
        }
    }

    /** Removes every filter of the receiver; unknown receivers are ignored. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /** Posts the intent to matching receivers on the main thread; returns whether any matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = match(intent);
        if (matched.isEmpty())
            return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, matched);
            }
        });
        return true;
    }

    /** Delivers the intent to matching receivers before returning. */
    public void sendBroadcastSync(Intent intent) {
        // Delivers only this intent. The library's synchronous send also delivers broadcasts still
        // pending from sendBroadcast.
        deliver(intent, match(intent));
    }

    private List<BroadcastReceiver> match(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> e : receivers.entrySet()) {
                for (IntentFilter filter : e.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        matched.add(e.getKey());
                        // One delivery per receiver, however many of its filters match. The
                        // library delivers once for each matching registration.
                        break;
                    }
                }
            }
        }
        return matched;
    }

    private void deliver(Intent intent, List<BroadcastReceiver> matched) {
        for (BroadcastReceiver receiver : matched) {
            boolean registered;
            synchronized (receivers) {
                registered = receivers.containsKey(receiver);
            }
            if (registered)
                receiver.onReceive(appContext, intent);
        }
    }
}
