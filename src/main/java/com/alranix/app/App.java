/*
 * Application subclass that keeps an FCM token in private shared preferences through static
 * getters and setters. On API 26 and later it also registers two notification channels when the
 * process starts: a high-importance vibrating one for calls and a silent low-importance one for
 * KeepAliveService.
 */
package com.alranix.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class App extends Application {
    private static final String PREFS = "app_prefs";
    private static final String KEY_FCM = "fcm_token";

    /**
     * apply writes to disk asynchronously, but getFcmToken sees the new in-memory value at once.
     */
    public static void setFcmToken(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_FCM, token).apply();
    }

    /**
     * Returns null until a token has been stored.
     */
    public static String getFcmToken(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FCM, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            // Звонки
            NotificationChannel ch = ApiCompat.newNotificationChannel(
                    CallService.CHANNEL_ID,
                    "Звонки",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.enableVibration(true);
            // Creating a channel whose id already exists does not reset its importance or
            // vibration, so edits here reach only devices that do not yet hold the channel.
            nm.createNotificationChannel(ch);

            // Фоновая работа
            NotificationChannel ka = ApiCompat.newNotificationChannel(
                    KeepAliveService.CHANNEL_ID,
                    "Фоновая работа",
                    NotificationManager.IMPORTANCE_LOW
            );
            // Vibration off, sound removed and badge hidden keep the background-work notification
            // unobtrusive.
            ka.enableVibration(false);
            ka.setSound(null, null);
            ka.setShowBadge(false);
            nm.createNotificationChannel(ka);
        }
    }
}
