/*
 * Drives CallService through its static helpers, then uses deliver() to hand each started intent
 * to the service the way the system would. It checks the call notification with id 42, ringing
 * through ShadowMediaPlayer, audio focus, the drop window for a show after end, and the locks held
 * during an ongoing call. Every created MediaPlayer is recorded in players, and controller keeps
 * the live service between deliveries, so one test's calls build on each other in order.
 */
package com.alranix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<CallService> controller;

    @Before
    public void setUp() throws Exception {
        // sLastEndAt outlives a test in this JVM; the process of each test starts with 0.
        Field lastEnd = CallService.class.getDeclaredField("sLastEndAt");
        lastEnd.setAccessible(true);
        lastEnd.setLong(null, 0L);
        // With the end time reset to 0, moving the clock a minute ahead puts the first show well
        // outside the drop window after an end.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Registers the raw ring resource with a duration of 1000 ms and no preparation delay, so
        // the shadow player can prepare it and start playing.
        Uri ring = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are added in the order they are created, so the last entry is the newest ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Plays the system's part for the intent that the last static helper started. */
    private CallService deliver() {
        // This is the intent queued by the helper that ran just before, which is why each helper
        // call is followed by one deliver().
        Intent next = shadowOf(app).getNextStartedService();
        // A service that stopped itself is destroyed, and the next intent creates a fresh
        // instance, as the system does after stopSelf.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        // A new instance gets startId 1; a running one receives the intent with startId 2.
        controller = controller == null
                ? Robolectric.buildService(CallService.class, next).create().startCommand(0, 1)
                : controller.withIntent(next).startCommand(0, 2);
        return controller.get();
    }

    /**
     * Throws IndexOutOfBoundsException if no player has been created yet.
     */
    private MediaPlayer ring() { return players.get(players.size() - 1); }

    @Test
    public void incomingCallRingsInForegroundAndOpensMainScreen() {
        CallService.showIncoming(app);
        CallService service = deliver();
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("incoming_calls2", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Входящий звонок", n.extras.getString(Notification.EXTRA_TITLE));
        // A call-category notification is expected to show at once rather than after the
        // foreground delay.
        assertTrue(n.shouldShowForegroundImmediately());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ring().isPlaying());
        assertTrue(ring().isLooping());
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());

        // A second show must stop the first player and start a new one, leaving a single ring.
        MediaPlayer first = ring();
        CallService.showIncoming(app);
        deliver();
        assertFalse(shadowOf(first).isReallyPlaying());
        assertTrue(ring().isPlaying());
    }

    @Test
    public void silenceStopsRingButKeepsNotification() {
        CallService.start(app);
        deliver();
        MediaPlayer ring = ring();
        CallService.silence(app);
        deliver();
        // The ring stops and focus is released, but the notification stays for the call.
        assertFalse(shadowOf(ring).isReallyPlaying());
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusRequest());
        assertNotNull(shadowOf(nm).getNotification(42));
    }

    @Test
    public void endStopsCallAndDropsShowForTwoSeconds() {
        CallService.showIncoming(app);
        deliver();
        MediaPlayer ring = ring();
        CallService.end(app);
        CallService service = deliver();
        assertFalse(shadowOf(ring).isReallyPlaying());
        assertNull(shadowOf(nm).getNotification(42));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // At 1500 ms after end, the show falls inside the window: no notification stays up, yet
        // startForeground is still called and then stopped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        CallService.showIncoming(app);
        service = deliver();
        assertNull(shadowOf(nm).getNotification(42));
        // A foreground start must reach startForeground even when the SHOW is dropped.
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Now 2100 ms after end, outside the window, so the show posts its notification again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        CallService.showIncoming(app);
        deliver();
        assertNotNull(shadowOf(nm).getNotification(42));
    }

    @Test
    public void ongoingCallHoldsLocksUntilStopped() {
        CallService.startOngoing(app);
        CallService service = deliver();
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("Идёт звонок", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The most recent wake lock is taken to be the CPU lock held by the ongoing call.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(cpu.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Stopping releases both locks, removes the notification and stops the service.
        CallService.stopOngoing(app);
        deliver();
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertNull(shadowOf(nm).getNotification(42));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
