/*
 * Builds and shows an interactive push notification from the intent's extras. It creates a
 * low-importance channel on Android O and later, then passes the built notification to the
 * discovery or carousel layout filler chosen by interactiveType. It posts the result under
 * notificationId, or cancels that id when the filler fails. The helper's direction pending intents
 * target this receiver with an updated insCurrentPage, so each arrow or thumbnail tap runs this
 * method again and redraws the same notification. Any exception goes to
 * Insider.Instance.putException.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelteno.insider.Insider;

public class InteractiveDirectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder;
            // Before O, notifications have no channels, so the builder is made without a channel
            // id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context, "InteractivePush");
            } else {
                notificationBuilder= new NotificationCompat.Builder(context);
            }

            int notificationIcon = InteractiveNotificationUtils.getNotificationIcon(context);

            notificationBuilder
                    .setSmallIcon(notificationIcon)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setTicker(intent.getStringExtra("message"))
                    .setDeleteIntent(InteractiveNotificationUtils.getDeletePendingIntent(context, intent.getStringExtra("camp_id")))
                    .setAutoCancel(true);

            boolean result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so
                // repeating this on every receive is harmless.
                NotificationChannel channel = new NotificationChannel(
                        "InteractivePush",
                        "InteractivePush",
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationBuilder.setChannelId("InteractivePush");
                notificationManager.createNotificationChannel(channel);
            }

            // The notification is built first because the helpers assign bigContentView directly
            // on the built Notification.
            Notification notification = notificationBuilder.build();

            // type 2 is the discovery layout, everything else is carousel/slider
            if (intent.getIntExtra("interactiveType", 0) == 2) {
                result = InteractiveNotificationHelper.populateDiscoveryNotification(context, notification, intent, notificationIcon);
            } else {
                result = InteractiveNotificationHelper.populateCarouselNotification(context, notification, intent, notificationIcon);
            }

            // A missing extra gives id 0.
            int notifId = intent.getIntExtra("notificationId", 0);

            // Notifying with the same id replaces the notification already shown, so paging
            // redraws in place instead of stacking new ones.
            if (result) {
                notificationManager.notify(notifId, notification);
            }
            else{
                // On failure, any notification already shown under this id is removed rather than
                // left with stale or half-filled views.
                notificationManager.cancel(notifId);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }

    }

}
