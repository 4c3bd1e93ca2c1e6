/*
 * Shows one system notification for an intent. showNotificationMessage wraps the intent in a
 * PendingIntent. showSmallNotification then makes sure the "default" channel exists, vibrates with
 * a fixed pattern and posts the notification under the caller's id. The instance holds only the
 * context it was built with.
 */
package com.valroto.cdic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    // Notify made from intent method()
    public void showNotificationMessage(String title, String message, Intent intent, int nId) {
        // Null or empty text returns before any channel, vibration or notification.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // setFlags replaces any flags the caller set, leaving only CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every call uses request code 0. With FLAG_CANCEL_CURRENT, making a new PendingIntent for
        // the same target activity cancels the earlier one, since extras aren't compared.
        // FLAG_IMMUTABLE stops the intent from being altered when it is sent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showSmallNotification(title, message, resultPendingIntent, nId);
    }

    // Notification builder method()
    private void showSmallNotification(String title, String message, PendingIntent resultPendingIntent, int nId) {
        Utils.log("showSmallNotification() -> " + nId);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and description, so
            // repeating this on every notification keeps one channel.
            NotificationChannel notificationChannel = ApiCompat.newNotificationChannel("default", "Default", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("General App notifications");

            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Vibrate
        long[] pattern = {0, 400, 800, 600, 800, 800, 800, 800, 600, 1000};
        // Pattern values alternate wait and vibrate times in milliseconds, starting with a 0 ms
        // wait; repeat index -1 plays it once.
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(pattern, -1);

        // Posts to the "default" channel created above rather than CDiCApp's general channel.
        // Auto-cancel removes the notification when it is tapped.
        Notification notification = new NotificationCompat.Builder(mContext, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .build();

        mNotificationManager.notify(nId, notification);
    }
}
