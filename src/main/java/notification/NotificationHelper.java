package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The tunnel's foreground notification channel (API 26+). */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "dns_tunnel";
    /** Set by prepareChannel: the tunnel is a lasting state, so its channel makes no sound. */
    public static int importance = NotificationManager.IMPORTANCE_DEFAULT;

    public static void prepareChannel() {
        importance = NotificationManager.IMPORTANCE_LOW;
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, importance);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
