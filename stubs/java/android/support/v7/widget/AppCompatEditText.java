/*
 * Stand-in for the old Android support library's AppCompatEditText, which no registry serves:
 * a plain platform EditText.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    public AppCompatEditText(Context context) {
        super(context);
    }
}
