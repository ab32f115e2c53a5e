/*
 * Static logging front end over android.util.Log. Each level has a plain-message form and a sender
 * form that prefixes the sender's simple class name, as in "CloudDrive: onChange". verbose and
 * debug also accept printf-style arguments. error can attach a Throwable, whose stack trace Log
 * appends to the entry.
 */
package hr.zalritro.arthur.common;

import android.util.Log;

import java.util.Locale;

/**
 * Every message goes under the tag "zalritro". Null messages are dropped silently.
 */
public final class Logger
{
    public static void verbose(Object sender, String message) {
        if (message != null) {
            // The sender must be non-null, since its class is read. Formatting uses Locale.US, so
            // numbers print the same whatever the device locale.
            Log.v("zalritro",
                    String.format(Locale.US, "%s: %s", sender.getClass().getSimpleName(), message));
        }
    }

    public static void error(Object sender, String message, Throwable tr) {
        if (message != null) {
            Log.e("zalritro",
                    String.format(Locale.US, "%s: %s", sender.getClass().getSimpleName(), message),
                    tr);
        }
    }

    public static void verbose(String message) {
        if (message != null) {
            Log.v("zalritro", message);
        }
    }

    public static void error(String message, Throwable tr) {
        if (message != null) {
            Log.e("zalritro", message, tr);
        }
    }

    /**
     * A call with a format and exactly one String argument binds to verbose(Object, String)
     * instead, because Java prefers non-varargs overloads. For example, verbose("x=%s", "7") logs
     * "String: 7".
     */
    public static void verbose(String message, Object... args) {
        if (message != null) {
            Log.v("zalritro", String.format(Locale.US, message, args));
        }
    }

    public static void debug(Object sender, String message) {
        if (message != null) {
            Log.d("zalritro",
                    String.format(Locale.US, "%s: %s", sender.getClass().getSimpleName(), message));
        }
    }

    public static void debug(String message) {
        if (message != null) {
            Log.d("zalritro", message);
        }
    }

    /**
     * A lone message binds to debug(String) and is not formatted, so debug("50%") logs as written,
     * while debug("%d%%", 50) formats to "50%".
     */
    public static void debug(String message, Object... args) {
        if (message != null) {
            Log.d("zalritro", String.format(Locale.US, message, args));
        }
    }

    public static void info(Object sender, String message) {
        if (message != null) {
            Log.i("zalritro",
                    String.format(Locale.US, "%s: %s", sender.getClass().getSimpleName(), message));
        }
    }

    public static void info(String message) {
        if (message != null) {
            Log.i("zalritro", message);
        }
    }

    public static void warn(Object sender, String message) {
        if (message != null) {
            Log.w("zalritro",
                    String.format(Locale.US, "%s: %s", sender.getClass().getSimpleName(), message));
        }
    }

    public static void warn(String message) {
        if (message != null) {
            Log.w("zalritro", message);
        }
    }

    public static void error(Object sender, String message) {
        if (message != null) {
            Log.e("zalritro",
                    String.format(Locale.US, "%s: %s", sender.getClass().getSimpleName(), message));
        }
    }

    public static void error(String message) {
        if (message != null) {
            Log.e("zalritro", message);
        }
    }
}
