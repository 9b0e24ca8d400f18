/*
 * Sends a boot-completed broadcast, checks that it starts KeepAliveService, and then starts that
 * service twice through one controller. Both starts reuse the same notification id, so only one
 * keep-alive notification is left.
 */
package com.alranix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        // The broadcast is handled on the main looper, so the started service is recorded only
        // after idle().
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void bootStartsKeepAliveInForegroundOnce() {
        ServiceController<KeepAliveService> controller =
                Robolectric.buildService(KeepAliveService.class, boot()).create().startCommand(0, 1);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("keepalive", n.getChannelId());

        // The second start goes to the running instance, and startForeground with the same id
        // replaces the notification instead of adding one.
        controller.withIntent(boot()).startCommand(0, 2);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("keepalive", shadowOf(nm).getAllNotifications().get(0).getChannelId());
    }
}
