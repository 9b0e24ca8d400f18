/*
 * Foreground service for incoming-call and in-call notifications. Static helpers send it one of
 * five actions, and onStartCommand dispatches on the action string. SHOW posts a full-screen call
 * notification and loops a ringtone under transient audio focus, and SILENCE stops only the
 * ringtone. ONGOING_START swaps in an in-call notification and takes a CPU wake lock and a Wi-Fi
 * lock, while END and ONGOING_STOP undo all of this and stop the service. The static END timestamp
 * drops any SHOW that arrives within 2000 ms of an END. Every notification uses id 42, so each one
 * posted replaces the one before.
 */
package com.alranix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class CallService extends Service {

    public static final String ACTION_SHOW = "com.alranix.app.ACTION_SHOW_INCOMING";
    public static final String ACTION_SILENCE = "com.alranix.app.ACTION_SILENCE_CALL";
    public static final String ACTION_END = "com.alranix.app.ACTION_END_CALL";
    public static final String ACTION_ONGOING_START = "com.alranix.app.ACTION_ONGOING_START";
    public static final String ACTION_ONGOING_STOP = "com.alranix.app.ACTION_ONGOING_STOP";

    /**
     * App.onCreate registers this same id at process start, so the existence checks in
     * ensureChannel and ensureChannelStatic find it already present and leave App's settings in
     * place.
     */
    public static final String CHANNEL_ID = "incoming_calls2";
    private static final int NOTIF_ID = 42;

    // защита от SHOW сразу после END (быстрые гонки)
    private static final long SUPPRESS_WINDOW_MS = 2000;
    /**
     * Static and volatile, so the END time survives a new service instance in the same process and
     * is visible across threads. It uses the elapsedRealtime clock, which keeps counting in deep
     * sleep.
     */
    private static volatile long sLastEndAt = 0L;

    /**
     * Set after startForeground. END and ONGOING_STOP call stopForeground only when it is true.
     */
    private boolean isForeground = false;
    private MediaPlayer ring;
    private AudioManager audioManager;
    /**
     * Kept so stopRinging can abandon the same request. It stays null below API 26.
     */
    private AudioFocusRequest focusReq; // API26+
    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;

    public static void start(Context ctx) { showIncoming(ctx); }
    public static void showIncoming(Context ctx) {
        Intent i = new Intent(ctx, CallService.class).setAction(ACTION_SHOW);
        // On API 26+, starting from the background throws IllegalStateException, so the fallback
        // is a foreground start. ACTION_SHOW then calls startForeground, also when its
        // suppression check drops the call.
        try {
            ctx.getApplicationContext().startService(i);
        } catch (IllegalStateException ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getApplicationContext().startForegroundService(i);
            } else {
                ctx.getApplicationContext().startService(i);
            }
        }
    }

    public static void end(Context ctx) { endCall(ctx); }
    /**
     * Plain startService with no foreground fallback, so an IllegalStateException from it reaches
     * the caller.
     */
    public static void endCall(Context ctx) {
        Intent i = new Intent(ctx, CallService.class).setAction(ACTION_END);
        ctx.getApplicationContext().startService(i);
    }

    public static void silence(Context ctx) {
        Intent i = new Intent(ctx, CallService.class).setAction(ACTION_SILENCE);
        ctx.getApplicationContext().startService(i);
    }

    /**
     * On API 26 and later this always uses startForegroundService. The ONGOING_START branch
     * answers it with startForeground when the service is not yet in the foreground.
     */
    public static void startOngoing(Context ctx) {
        Intent i = new Intent(ctx, CallService.class).setAction(ACTION_ONGOING_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getApplicationContext().startForegroundService(i);
        } else {
            ctx.getApplicationContext().startService(i);
        }
    }

    public static void stopOngoing(Context ctx) {
        Intent i = new Intent(ctx, CallService.class).setAction(ACTION_ONGOING_STOP);
        ctx.getApplicationContext().startService(i);
    }

    public static void ensureChannelStatic(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = ApiCompat.newNotificationChannel(CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Уведомления входящего звонка");
                ch.enableVibration(true);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Nullable
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart by the system delivers a null intent, which falls to the final
        // else and stops the service.
        String action = intent != null ? intent.getAction() : null;
        Log.i("CallService", "onStartCommand action=" + action);

        if (ACTION_END.equals(action)) {
            // Stamped before the teardown so that a SHOW racing in right after this END is
            // suppressed.
            sLastEndAt = SystemClock.elapsedRealtime();

            stopRinging();
            releaseLocks();

            if (isForeground) {
                try {
                    // stopForeground(int) needs API 24. The Throwable catch keeps the teardown
                    // going if that call fails, and the cancel below clears notification 42 as
                    // well.
                    ApiCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
                } catch (Throwable ignored) {
                }
                NotificationManagerCompat.from(this).cancel(NOTIF_ID);
                isForeground = false;
            }
            stopSelf();
            return START_NOT_STICKY;

        } else if (ACTION_SILENCE.equals(action)) {
            // Notification, locks and foreground state are left alone, and the service keeps
            // running.
            stopRinging();
            return START_STICKY;

        } else if (ACTION_ONGOING_STOP.equals(action)) {
            // Same teardown as END, but sLastEndAt is not stamped, so a SHOW right after this is
            // not suppressed.
            stopRinging();
            releaseLocks();

            if (isForeground) {
                try {
                    ApiCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
                } catch (Throwable ignored) {
                }
                NotificationManagerCompat.from(this).cancel(NOTIF_ID);
                isForeground = false;
            }
            stopSelf();
            return START_NOT_STICKY;

        } else if (ACTION_ONGOING_START.equals(action)) {
            ensureChannel();

            // The placeholder satisfies the foreground start at once. The notify below then swaps
            // in the in-call notification under the same id.
            if (!isForeground) {
                startForeground(NOTIF_ID, buildPlaceholder());
                isForeground = true;
            }

            // Stops any ringtone still playing from SHOW, because the call is now in progress.
            stopRinging();

            Notification n = buildOngoingNotification();
            NotificationManagerCompat.from(this).notify(NOTIF_ID, n);

            // The locks stay held until END or ONGOING_STOP releases them.
            acquireLocks();

            return START_STICKY;

        } else if (ACTION_SHOW.equals(action)) {
            // Example: with an END at 10000 ms, a SHOW at 11500 gives since 1500 and is
            // suppressed, while a SHOW at 12000 gives 2000 and proceeds. A negative value is never
            // suppressed.
            long since = SystemClock.elapsedRealtime() - sLastEndAt;
            if (since >= 0 && since < SUPPRESS_WINDOW_MS) {
                Log.i("CallService", "SHOW suppressed: last END " + since + " ms ago");
                ensureChannel();
                startForeground(NOTIF_ID, buildPlaceholder());
                try {
                    ApiCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
                } catch (Throwable ignored) {
                }
                isForeground = false;
                stopSelf();
                return START_NOT_STICKY;
            }

            ensureChannel();
            // Entering the foreground before building the full notification and starting the
            // ringtone keeps the foreground start prompt. The notify below replaces the
            // placeholder under the same id.
            startForeground(NOTIF_ID, buildPlaceholder());
            isForeground = true;

            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // brings an existing MainActivity to the front and reuses it rather than stacking a
            // new one.
            Intent launch = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required when targeting API 31 or later. UPDATE_CURRENT refreshes
            // the extras of a PendingIntent already cached under request code 0.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent fullScreenPi = PendingIntent.getActivity(this, 0, launch, piFlags);

            // setOngoing keeps the user from swiping this notification away.
            // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without the delay it may
            // apply to foreground-service notifications.
            Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle("Входящий звонок")
                    .setContentText("Нажмите, чтобы ответить")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(fullScreenPi, true)   // ← ключевая строка
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .setAutoCancel(false)
                    .build();

            NotificationManagerCompat.from(this).notify(NOTIF_ID, n);

            // (опционально) собственный звонок — если хочешь слышать только системный, убери эту строку
            startRinging();

            return START_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Minimal notification used only to satisfy startForeground before the real one is posted. It
     * has no tap action.
     */
    private Notification buildPlaceholder() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("Входящий звонок")
                .setContentText("Открываю экран…")
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Tapping opens MainActivity, and setOnlyAlertOnce stops a repeated ONGOING_START from
     * alerting again. It is posted on CHANNEL_ID, not on CallNotifications.CH_ONGOING.
     */
    private Notification buildOngoingNotification() {
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, launch, piFlags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("Идёт звонок")
                .setContentText("Экран можно погасить — связь не прервётся")
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPi)
                .build();
    }

    /**
     * Creates the channel only when absent, so its settings come from whichever code registered
     * the id first.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = ApiCompat.newNotificationChannel(CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Уведомления звонков");
                ch.enableVibration(true);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private void startRinging() {
        // A second SHOW replaces the ringtone that is still playing.
        stopRinging();
        // Any failure in setup is logged and the service keeps running without a ringtone. A
        // player that failed part-way stays in ring, and the next stopRinging releases it.
        try {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ring);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                // Transient focus lasts only until stopRinging abandons this same request.
                focusReq = ApiCompat
                        .newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                audioManager.requestAudioFocus(focusReq);
            } else {
                // Below API 26 the legacy call takes a null listener, and stopRinging abandons
                // focus the same way.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            ring = new MediaPlayer();
            ring.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            ring.setDataSource(this, uri);
            ring.setLooping(true);
            // prepare blocks until the local resource is ready. The loop that start begins runs
            // until stopRinging.
            ring.prepare();
            ring.start();
        } catch (Throwable t) {
            Log.w("CallService", "ring start failed", t);
        }
    }

    /**
     * Can run when nothing is playing: a null player is skipped, and focus is abandoned whenever
     * an AudioManager was obtained by an earlier ring.
     */
    private void stopRinging() {
        try {
            if (ring != null) {
                ring.stop();
                ring.release();
            }
        } catch (Throwable ignored) { }
        // Cleared even when stop or release threw, so the next start always builds a new player.
        ring = null;
        try {
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) {
                    audioManager.abandonAudioFocusRequest(focusReq);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        } catch (Throwable ignored) { }
    }

    private void acquireLocks() {
        // A second ONGOING_START frees the locks that it held before.
        releaseLocks();
        // Each lock is taken in its own try, so a Wi-Fi failure does not cost the wake lock.
        // Neither lock is reference counted or given a timeout, so one release frees each, and
        // both stay held until releaseLocks.
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gvz:ongoingCall");
            cpuLock.setReferenceCounted(false);
            cpuLock.acquire();
        } catch (Throwable ignored) {}

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The null check covers devices that report no Wi-Fi service.
            if (wm != null) {
                @SuppressWarnings("deprecation")
                int mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "gvz:ongoingCall");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Each release runs only on a held lock and sits in its own try. The fields are nulled
     * afterwards whatever happened.
     */
    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Throwable ignored) {}
        try {
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (Throwable ignored) {}
        wifiLock = null;
        cpuLock = null;
    }
}
