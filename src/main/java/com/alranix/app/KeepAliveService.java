package com.alranix.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the process alive in the background, started by BootReceiver.
 * Its notification goes on the "keepalive" channel that App.onCreate creates.
 */
public class KeepAliveService extends Service {

    public static final String CHANNEL_ID = "keepalive";
    private static final int NOTIF_ID = 44;

    public static void ensureRunning(Context ctx) {
        Intent i = new Intent(ctx, KeepAliveService.class);
        // A receiver may not start a background service on API 26+, so this is a foreground start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getApplicationContext().startForegroundService(i);
        } else {
            ctx.getApplicationContext().startService(i);
        }
    }

    @Nullable
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start reaches the running instance and puts up the same notification again.
        startForeground(NOTIF_ID, buildNotification());
        return START_STICKY;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Фоновая работа")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
