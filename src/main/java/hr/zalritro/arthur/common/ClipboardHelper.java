/*
 * Wraps the system clipboard service obtained from the given context. getText returns the first
 * item of the primary clip whose text, coerced through the context, is non-empty, or null when
 * there is no clip or no such item. setText replaces the primary clip with one unlabeled
 * plain-text item.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

@SuppressLint("NewApi")
class ClipboardHelper
{
    private final Context context;
    private final ClipboardManager clipboard;

    ClipboardHelper(Context context) {
        this.context = context;
        this.clipboard = (ClipboardManager)this.context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private ClipData getPrimaryClip() {
        return clipboard.getPrimaryClip();
    }

    public CharSequence getText() {
        ClipData clip = getPrimaryClip();
        if (clip != null) {
            if (clip.getItemCount() == 0)
                return null;

            // Items are scanned in order, so a clip holding an empty item followed by "abc" yields
            // "abc".
            for (int i = 0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).coerceToText(context);
                if (text != null && text.length() > 0)
                    return text;
            }
        }
        return null;
    }

    public void setText(CharSequence text) {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

}
