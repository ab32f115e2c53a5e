/*
 * Adapts PermissionItem rows for NoPermissionsActivity's list. Each row shows a label, a
 * description and a checkbox for the current grant. Granted rows are dimmed to half alpha, have no
 * click handler and report disabled. Tapping a missing permission delegates to its gate, opens the
 * app's settings page after a permanent denial, or requests the permission through
 * PermissionRequester. That request's callback updates the row and calls proceed() once every item
 * is granted.
 */
package hr.zalritro.arthur.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import hr.zalritro.arthur.common.ColorIds;
import hr.zalritro.arthur.common.ViewIds;

import java.util.List;

class PermissionListAdapter extends ArrayAdapter<PermissionItem> {

    final NoPermissionsActivity activity;
    private final LayoutInflater inflater;

    PermissionListAdapter(NoPermissionsActivity noPermissions, Context context, List<PermissionItem> items) {
        super(context, ColorIds.permissionRowLayout, items);
        activity = noPermissions;
        inflater = noPermissions.getLayoutInflater();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PermissionItem item = getItem(position);
        CheckBox checkBox;
        TextView title;
        TextView subtitle;

        // New rows store their views in a PermissionViewHolder tag and recycled rows read it back,
        // so the click handler below depends on that tag being set here.
        if (view == null) {
            view = inflater.inflate(ColorIds.permissionRowLayout, null);
            title = view.findViewById(ViewIds.titleView);
            subtitle = view.findViewById(ViewIds.subtitleView);
            checkBox = view.findViewById(ViewIds.checkBoxView);
            view.setTag(new PermissionViewHolder(activity, title, subtitle, checkBox));
        } else {
            PermissionViewHolder holder = (PermissionViewHolder) view.getTag();
            checkBox = holder.checkBox;
            title = holder.title;
            subtitle = holder.subtitle;
        }
        title.setText(item.labelRes);
        subtitle.setText(item.descriptionRes);

        boolean granted = item.isGranted(activity);
        checkBox.setChecked(granted);
        // Alpha and the click listener are set in both branches because a recycled view may still
        // carry another item's state.
        if (!granted) {
            final String[] perm = {item.permission};
            final PermissionGate gate = item.gate;
            view.setAlpha(1f);
            view.setOnClickListener(clicked -> {
                if (gate != null) {
                    // No follow-up action is passed, so the gate's own flow decides what happens
                    // after access is granted.
                    gate.requestAccess(activity, null);
                    return;
                }
                CheckBox box = ((PermissionViewHolder) clicked.getTag()).checkBox;
                if (activity.wasRequested(perm[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm[0])) {
                    // we already requested that permission but the user said no and also
                    // said that he won't be bothered again. so we go to settings...
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                } else {
                    PermissionRequester.request(activity, perm, (permissions, grantResults) -> {
                        // An empty results array counts as denied. markRequested records the
                        // attempt so that a later tap can detect a permanent denial through the
                        // rationale check.
                        boolean grantedNow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        if (permissions.length > 0) {
                            activity.markRequested(permissions[0]);
                        }
                        box.setChecked(grantedNow);

                        clicked.setAlpha(grantedNow ? 0.5f : 1f);

                        // proceed() stops the poller, starts the next activity and finishes, so it
                        // runs only when no item is left missing.
                        if (activity.allPermissionsGranted()) {
                            activity.proceed();
                        }
                    });
                }
            });
        } else {
            view.setAlpha(.5f);
            view.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Rows of already granted permissions are disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        PermissionItem item = getItem(position);
        return item != null && !item.isGranted(activity);
    }
}
