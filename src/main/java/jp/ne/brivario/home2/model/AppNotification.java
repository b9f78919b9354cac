package jp.ne.brivario.home2.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.ne.brivario.home2.R;

public class AppNotification {

    public static final String CHANNEL_ID_MISSED_CALL = "missed_call";

    /**
     * Can be called on every start. An existing channel is left as it is, so the name and
     * importance below only take effect when the channel is first created.
     */
    public static void createChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID_MISSED_CALL);
            if (channel == null) {
                CharSequence name = context.getString(R.string.notification_missed_call);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(CHANNEL_ID_MISSED_CALL, name, importance);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
