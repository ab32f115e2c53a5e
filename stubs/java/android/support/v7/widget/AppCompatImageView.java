/*
 * Stand-in for the old Android support library's AppCompatImageView, which no registry serves:
 * a plain platform ImageView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context) {
        super(context);
    }
}
