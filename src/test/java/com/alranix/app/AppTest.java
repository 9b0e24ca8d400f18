/*
 * Checks under Robolectric what App sets up on start: the call and keep-alive notification
 * channels, the stored FCM token and the channel helpers that create only missing channels. The
 * application comes from RuntimeEnvironment, so its onCreate has already run when a test starts,
 * and every check reads channels back through NotificationManager.
 */
package com.alranix.app;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The cast holds only while App is the application class that Robolectric builds.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test
    public void appStartCreatesCallAndKeepAliveChannels() {
        // Channel ids are written out as strings here, so renaming one in App makes this lookup
        // return null.
        NotificationChannel calls = nm.getNotificationChannel("incoming_calls2");
        assertEquals("Звонки", calls.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        assertTrue(calls.shouldVibrate());

        NotificationChannel ka = nm.getNotificationChannel("keepalive");
        assertEquals("Фоновая работа", ka.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, ka.getImportance());
        // The keep-alive channel stays silent: no sound, no vibration and no badge.
        assertNull(ka.getSound());
        assertFalse(ka.shouldVibrate());
        assertFalse(ka.canShowBadge());
    }

    @Test
    public void fcmTokenIsNullUntilStored() {
        // Nothing is stored yet in a fresh application, so the first read gives null.
        assertNull(App.getFcmToken(app));
        App.setFcmToken(app, "token-1");
        assertEquals("token-1", App.getFcmToken(app));
    }

    @Test
    public void channelHelpersCreateMissingChannelsOnly() {
        // App.onCreate made incoming_calls2 without a description: it stays as it is.
        CallService.ensureChannelStatic(app);
        assertNull(nm.getNotificationChannel("incoming_calls2").getDescription());
        // Once the channel is deleted, the helper sees it as missing and makes its own version,
        // this time with a description.
        nm.deleteNotificationChannel("incoming_calls2");
        CallService.ensureChannelStatic(app);
        assertEquals("Уведомления входящего звонка", nm.getNotificationChannel("incoming_calls2").getDescription());

        // Pre-creating the ongoing channel with the name "old" lets the check below show that
        // ensureChannel leaves it as it was.
        nm.createNotificationChannel(new NotificationChannel("calls_ongoing", "old", NotificationManager.IMPORTANCE_HIGH));
        CallNotifications.ensureChannel(app);
        NotificationChannel incoming = nm.getNotificationChannel(CallNotifications.CH_INCOMING);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, incoming.getImportance());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, incoming.getSound());
        // The pattern is a delay of 0 ms, then 250 ms on, 250 ms off and 250 ms on.
        assertArrayEquals(new long[]{0, 250, 250, 250}, incoming.getVibrationPattern());
        assertTrue(incoming.canBypassDnd());
        NotificationChannel ongoing = nm.getNotificationChannel(CallNotifications.CH_ONGOING);
        assertEquals("old", ongoing.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ongoing.getImportance());
    }
}
