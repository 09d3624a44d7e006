/*
 * Builds the single ongoing notification for the stream; getNotification returns null until
 * buildNotification has run. On API 26 and later it first creates a low-importance channel.
 * Tapping the notification opens MainActivity, and its Pause action sends a broadcast to
 * PauseStreamBroadCast.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import sollevia.ipwebcamera.MainActivity;
import sollevia.ipwebcamera.R;
import sollevia.ipwebcamera.notificationManager.PauseStreamBroadCast;

/**
 * The ongoing notification of the foreground stream: it opens the main screen and has a Pause
 * action.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "stream";

    private final Context context;
    /**
     * Null until buildNotification runs.
     */
    private Notification notification;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void buildNotification() {
        Notification.Builder builder;
        // Notification channels exist only from API 26, so older releases use the builder without
        // a channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists changes only its name, so calling this
            // repeatedly does no harm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Android 12 and later require every PendingIntent to declare whether it is mutable.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Both intents use request code 0, but one is an activity intent and the other a
        // broadcast, so neither replaces the other.
        PendingIntent pause = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PauseStreamBroadCast.class), PendingIntent.FLAG_IMMUTABLE);
        notification = builder
                .setSmallIcon(R.drawable.mic_on)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.streaming))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.mic_off), context.getString(R.string.pause), pause).build())
                .build();
    }

    public Notification getNotification() {
        return notification;
    }
}
