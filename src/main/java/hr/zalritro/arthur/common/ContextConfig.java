package hr.zalritro.arthur.common;

import android.content.Context;

/**
 * Immutable holder of a context, a code and a text.
 */
class ContextConfig {
    public final Context context;
    public final int code;
    public final String text;

    public ContextConfig(Context c, int code, String text) {
        context = c;
        this.code = code;
        this.text = text;
    }
}
