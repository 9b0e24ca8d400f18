/*
 * Creates two notification channels for calls on API 26 and later. The incoming channel is high
 * importance, bypasses Do Not Disturb, vibrates and plays the default ringtone. The ongoing
 * channel is low importance and silent, for a call in progress. Each channel is created only when
 * absent, and the class also publishes both channel ids and two notification ids.
 */
package com.alranix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

public final class CallNotifications {
    private CallNotifications(){}

    public static final String CH_INCOMING = "calls_incoming";
    public static final String CH_ONGOING = "calls_ongoing";

    public static final int NOTIF_ID_INCOMING = 42;
    public static final int NOTIF_ID_ONGOING = 43;

    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26, so older devices need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because of this check, later edits to these settings reach only devices that do not yet
        // hold the channel.
        if (nm.getNotificationChannel(CH_INCOMING) == null) {
            NotificationChannel ch = ApiCompat.newNotificationChannel(CH_INCOMING, "Входящий звонок", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Уведомления о входящих звонках");
            ch.setBypassDnd(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setShowBadge(false);
            ch.enableVibration(true);
            // Timings in ms: wait 0, vibrate 250, pause 250, vibrate 250.
            ch.setVibrationPattern(new long[]{0, 250, 250, 250});
            // The default ringtone plays with ringtone usage, so it follows the ring volume.
            ch.setSound(
                    Settings.System.DEFAULT_RINGTONE_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            nm.createNotificationChannel(ch);
        }

        // Канал для текущего звонка (без звука, бейдж выкл)
        if (nm.getNotificationChannel(CH_ONGOING) == null) {
            NotificationChannel ong = ApiCompat.newNotificationChannel(
                    CH_ONGOING,
                    "Текущий звонок",
                    NotificationManager.IMPORTANCE_LOW
            );
            ong.setDescription("Уведомления во время активного звонка");
            // A null sound URI makes the channel silent.
            ong.setSound(null, null);
            ong.setShowBadge(false);
            ong.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ong);
        }
    }
}
