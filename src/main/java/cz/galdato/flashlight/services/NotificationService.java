/*
 * Owns the app's single notification (id 0): it sets up the channel and a shared builder once,
 * then reposts the notification with new text or cancels it. Tapping it opens
 * NotificationActivity. Every public method does nothing when the system returns no
 * NotificationManager.
 */
package cz.galdato.flashlight.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import cz.galdato.flashlight.NotificationActivity;
import cz.galdato.flashlight.R;

public class NotificationService {

    private static final String CHANNEL = "flRbPro_channel";

    private final Context context;
    /**
     * Reused across calls, so fields set in one notify call stay on the builder for the next one.
     */
    private final NotificationCompat.Builder builder;
    private final NotificationManager notificationManager;
    private final String appName;

    public NotificationService(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT updates any existing pending intent for this
        // activity instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int appNameResId = applicationInfo.labelRes;
        // Falls back to the literal manifest label when the app has no label resource.
        appName = appNameResId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(appNameResId);
        // Channels exist only on API 26+; the channel is silent and does not vibrate, but it has a
        // cyan light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.CYAN);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            this.builder = new NotificationCompat.Builder(context, CHANNEL);
        } else {
            // The channel id is ignored on older releases, so both branches build the same way.
            this.builder = new NotificationCompat.Builder(context, CHANNEL);
        }
        builder.setContentTitle(appName);
        builder.setContentIntent(contentIntent);
        // Zero clears the default sound, vibration and light flags on the builder.
        builder.setDefaults(0);
        builder.setSmallIcon(R.drawable.ic_light_on);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
    }

    public void notifyFlashOn(boolean showFlashOn, String autoClose) {
        if (notificationManager != null) {
            // Both parts are joined: with showFlashOn and autoClose "5", the text is flash_on +
            // app_close + "5"; with neither, the text is empty.
            StringBuilder s = new StringBuilder();
            if (showFlashOn) {
                s.append(context.getString(R.string.flash_on));
            }
            if (autoClose != null) {
                s.append(context.getString(R.string.app_close)).append(autoClose);
            }
            builder.setContentText(s.toString());
            builder.setTicker(showFlashOn ? context.getString(R.string.flash_on) : appName);
            // Active notifications can only be queried from API 23, so below that no timestamp is
            // set here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // keep the original timestamp while the notification is still shown
                boolean alreadyShown = false;
                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                    if (notification.getId() == 0) {
                        alreadyShown = true;
                    }
                }
                if (!alreadyShown) {
                    this.builder.setWhen(System.currentTimeMillis());
                }
            }
            // A fixed id makes each call replace the earlier notification, which is the same id
            // that removeNotification cancels.
            notificationManager.notify(0, builder.build());
        }
    }

    public void removeNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }
}
