package hr.zalritro.arthur.common.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.R;

/**
 * Shows an ongoing notification while the app runs in the background with navigation active.
 * The notification lives as long as the service runs.
 */
public class NotificationService extends Service {
    /**
     * startForeground, notify and both cancel calls use this id, so they all act on the same
     * notification. startForeground does not accept 0.
     */
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "navigation";

    /**
     * Starts the service, which posts the notification, or stops it and removes the notification.
     */
    public static void setVisible(boolean visible) {
        Context context = AppClass.getInstance();
        Intent intent = new Intent(context, NotificationService.class);
        if (visible) {
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // Background start not allowed.
                Logger.warn("NotificationService: cannot start: " + e.getMessage());
            }
        } else {
            context.stopService(intent);
            // Cancelling here too removes the notification even when no running service instance
            // reaches onDestroy.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null)
                nm.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (IllegalStateException e) {
            // Foreground start refused: the notification is still shown, without keeping the
            // service in the foreground.
            Logger.warn(this, "startForeground failed: " + e.getMessage());
            notificationManager().notify(NOTIFICATION_ID, notification);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        // The notification then stays gone until setVisible(true) runs again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopForeground(true) removes only a foreground notification. The cancel also covers one
        // posted by notify after startForeground failed.
        stopForeground(true);
        notificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification buildNotification() {
        Context context = AppClass.getInstance();
        // The title is the app's label as the package manager reports it.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes at most its name, so doing it on
            // every start is harmless. Low importance posts without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager().createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true);

        Intent launch = AppClass.getInstance().getLaunchIntent();
        // Without a launch intent, the notification gets no content intent and tapping it opens
        // nothing.
        if (launch != null) {
            // FLAG_IMMUTABLE exists only from API 23, hence the check. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras with the latest
            // launch intent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, piFlags));
        }
        return builder.build();
    }
}
