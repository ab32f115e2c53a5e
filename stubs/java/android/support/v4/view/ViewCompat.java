/*
 * Stand-in for the old Android support library's ViewCompat, which no registry serves:
 * hands on to the platform View call of the same name.
 */
package android.support.v4.view;

import android.view.Display;
import android.view.View;

public class ViewCompat {

    protected ViewCompat() {
    }

    /** The display the view is attached to, or null when it is not attached. */
    public static Display getDisplay(View view) {
        return view.getDisplay();
    }
}
