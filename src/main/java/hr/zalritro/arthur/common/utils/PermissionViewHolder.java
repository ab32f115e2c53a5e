/*
 * Cached in a row's tag so the adapter skips view lookups on recycled rows and its click handler
 * can reach the row's checkbox.
 */
package hr.zalritro.arthur.common.utils;

import android.widget.CheckBox;
import android.widget.TextView;

class PermissionViewHolder {
    final CheckBox checkBox;
    final NoPermissionsActivity activity;
    final TextView title;
    final TextView subtitle;

    PermissionViewHolder(NoPermissionsActivity noPermissions, TextView title, TextView subtitle, CheckBox checkBox) {
        this.activity = noPermissions;
        this.title = title;
        this.subtitle = subtitle;
        this.checkBox = checkBox;
    }
}
