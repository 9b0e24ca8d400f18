/*
 * Thin static wrappers around framework calls that exist only from a given SDK level. Each one
 * carries @RequiresApi, so lint makes callers check Build.VERSION.SDK_INT before calling it. App,
 * CallNotifications and CallService use these wrappers to create notification channels, build
 * audio focus requests and leave the foreground.
 */
package com.alranix.app;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ApiCompat {
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focus) {
        return new AudioFocusRequest.Builder(focus);
    }

    // -------- Wrappers for APIs guarded by SDK version --------
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void stopForeground(CallService service, int flags) { service.stopForeground(flags); }

    /**
     * Needs API 27. On older devices the Activity method does not exist, so calling this without a
     * version check fails at run time.
     */
    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    public static void showWhenLocked(MainActivity activity, boolean show) { activity.setShowWhenLocked(show); }

    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    public static void turnScreenOn(MainActivity activity, boolean on) { activity.setTurnScreenOn(on); }
}
