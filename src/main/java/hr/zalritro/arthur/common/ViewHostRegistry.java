package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps native handles to a weakly held host (an Activity, Dialog or View) with flags and a
 * text-input callback. Unknown handles, and hosts already collected, give 0, null or no action.
 */
public class ViewHostRegistry {
    private static final Hashtable<Long, ViewHostRegistry> handles = new Hashtable();
    WeakReference<Object> hostRef;
    WeakReference<TextInputCallback> callbackRef;
    int flags;

    // Copy-on-write: a listener may remove itself while the lifecycle is dispatched.
    private static List<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    private ViewHostRegistry(Object host, int flags) {
        this.hostRef = new WeakReference(host);
        this.flags = flags;
    }

    /**
     * An unknown handle reports 0.
     */
    public static long getFlags(long handle) {
        if (handles.containsKey(handle)) {
            ViewHostRegistry host = handles.get(handle);
            return host.flags;
        }
        return 0;
    }

    /**
     * An Activity is its own Context. Any other host type yields null.
     */
    private static Context contextOf(Object host) {
        Context context;
        if (host instanceof Activity) {
            context = (Activity) host;
        } else if (host instanceof Dialog) {
            context = ((Dialog) host).getContext();
        } else {
            if (!(host instanceof View)) {
                return null;
            }
            context = ((View) host).getContext();
        }
        return context;
    }

    public static void addView(long handle, View view, ViewGroup.LayoutParams params) {
        if (handles.containsKey(handle)) {
            ViewHostRegistry host = handles.get(handle);
            Object obj = host.hostRef.get();
            if (obj != null) {
                // Views are added only to Activities, Dialogs and ViewGroups. Other host types
                // drop the view.
                if (obj instanceof Activity) {
                    ((Activity) obj).addContentView(view, params);
                } else if (obj instanceof Dialog) {
                    ((Dialog) obj).addContentView(view, params);
                } else if (obj instanceof ViewGroup) {
                    ((ViewGroup) obj).addView(view, params);
                }
            }
        }
    }

    /**
     * Ignored for unregistered handles. The callback is held weakly, so the caller must keep it
     * reachable.
     */
    public static void setTextInputCallback(long handle, TextInputCallback callback) {
        if (handles.containsKey(handle)) {
            ViewHostRegistry host = handles.get(handle);
            host.callbackRef = new WeakReference(callback);
        }
    }

    /**
     * Re-attaching the same host does nothing and keeps the old flags. A new host replaces the
     * host and flags and makes any live text-input callback reload.
     */
    public static void attach(long handle, Object host, int flags) {
        if (handles.containsKey(handle)) {
            ViewHostRegistry reg = handles.get(handle);
            if (reg.hostRef.get() == host) {
                return;
            }
            reg.hostRef = new WeakReference(host);
            reg.flags = flags;

            if (reg.callbackRef != null) {
                TextInputCallback callback = reg.callbackRef.get();
                if (callback != null) {
                    callback.reload();
                }
            }
        } else {
            handles.put(handle, new ViewHostRegistry(host, flags));
        }
    }

    public static void dispatchCreate(Activity activity) {
        for (ActivityLifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onCreate(activity);
    }

    /**
     * Listeners run in the order they were added. A listener added twice runs twice.
     */
    public static void addLifecycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public static boolean hasAnyFlags() {
        for (ViewHostRegistry host : handles.values()) {
            // Tests only the low five bits (0x1f).
            if ((host.flags & 0x1f) != 0)
                return true;
        }
        return false;
    }

    public static boolean sendKeyDown(long handle, int code, KeyEvent event) {
        return Natives.key(handle, code, event.getMetaState(), true);
    }

    /**
     * Needs an exact match of all flag bits. Returns the first handle found, or 0 when none match.
     */
    public static long findHandle(long flags) {
        for (Map.Entry<Long, ViewHostRegistry> entry : handles.entrySet()) {
            if (entry.getValue().flags == flags) {
                return entry.getKey();
            }
        }
        return 0;
    }

    public static void dispatchPause(Activity activity) {
        for (ActivityLifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onPause(activity);
    }

    /**
     * Removes a single occurrence.
     */
    public static void removeLifecycleListener(ActivityLifecycleListener listener) {
        if (lifecycleListeners.contains(listener)) {
            lifecycleListeners.remove(listener);
        }
    }

    public static boolean sendKeyUp(long handle, int code, KeyEvent event) {
        return Natives.key(handle, code, event.getMetaState(), false);
    }

    /**
     * Afterwards the handle behaves as an unknown one.
     */
    public static void release(long handle) {
        if (handles.containsKey(handle)) {
            handles.remove(handle);
        }
    }

    public static void dispatchResume(Activity activity) {
        for (ActivityLifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onResume(activity);
    }

    public static Context getContext(long handle) {
        if (handles.containsKey(handle)) {
            ViewHostRegistry host = handles.get(handle);
            Object obj = host.hostRef.get();
            if (obj != null) {
                return contextOf(obj);
            }
            return null;
        }
        return null;
    }

    public static void dispatchDestroy(Activity activity) {
        for (ActivityLifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onDestroy(activity);
    }

    public static TextInputCallback getTextInputCallback(long handle) {
        if (handles.containsKey(handle)) {
            ViewHostRegistry host = handles.get(handle);
            if (host.callbackRef != null) {
                return host.callbackRef.get();
            }
        }
        return null;
    }

    static boolean isKeyboardFlagSet(long handle) {
        // 8224 is 0x2000 | 0x20, so either bit counts.
        return (getFlags(handle) & 8224) != 0L;
    }

    static boolean isTextFlagSet(long handle) {
        // Tests only bit 0x2000.
        return (getFlags(handle) & 8192) != 0L;
    }
}
