/*
 * Builds MainActivity through its lifecycle and calls the AudioRoute plug-in by posting JSON
 * messages to the WebView's androidBridge interface. It then parses the reply from the last
 * JavaScript the bridge evaluated. Checks cover the lock-screen flags, communication mode,
 * earpiece and speaker routes, and a single AudioRouteAnchor thread that starts and stops with
 * those routes and with the activity. A failed route must come back as a rejection carrying the
 * exception text. callbackId goes up by one for each call, so every reply can be matched to its
 * request.
 */
package com.alranix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

/** The main screen and the AudioRoute plug-in, called through the bridge as native-bridge.js calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AudioManager am;
    private int callbackId;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the plug-in is registered and the bridge is
        // running before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The teardown is skipped when a test has already destroyed the activity itself.
     */
    @After
    public void tearDown() {
        // Stops the anchor thread, which spins under Robolectric.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Posts a call to the bridge and returns the reply that it sends to the WebView. */
    private JSONObject call(String method) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Each call gets a new id, and the reply must carry the same one.
        String id = String.valueOf(++callbackId);
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "AudioRoute")
                .put("methodName", method).put("options", new JSONObject()).toString());
        // Background loopers are idled first so the plug-in call runs; the main looper is idled
        // after, so the reply reaches the WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is the JSON between the first opening and the last closing parenthesis of the
        // evaluated script.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(id, reply.getString("callbackId"));
        return reply;
    }

    private JSONObject data(String method) throws Exception {
        JSONObject reply = call(method);
        // On a rejected call, the whole reply becomes the failure message.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * Counts live threads by their exact name, so renaming the anchor thread breaks this count.
     */
    private static int anchorThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AudioRouteAnchor") && t.isAlive()) n++;
        }
        return n;
    }

    @Test
    public void mainScreenStartsBridgeWithAudioRouteOverLockScreen() {
        assertNotNull(activity.getBridge().getPlugin("AudioRoute"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void communicationModeEntersAndLeaves() throws Exception {
        // Speaker and SCO are turned on first, so the reply shows that entering communication mode
        // switched both off.
        am.setSpeakerphoneOn(true);
        am.setBluetoothScoOn(true);
        JSONObject d = data("enterCommunication");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, d.getInt("mode"));
        assertFalse(d.getBoolean("speaker"));
        assertFalse(d.getBoolean("btSco"));
        assertFalse(d.getBoolean("musicActive"));
        assertFalse(d.getBoolean("isVolumeFixed"));
        assertEquals(1, anchorThreads());

        // Leaving communication mode ends the anchor thread and puts the mode back to normal.
        assertTrue(call("leaveCommunication").getBoolean("success"));
        assertEquals(0, anchorThreads());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void earpieceAndSpeakerRoutes() throws Exception {
        am.setSpeakerphoneOn(true);
        JSONObject d = data("useEarpiece");
        assertFalse(d.getBoolean("speaker"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, d.getInt("mode"));
        assertEquals(1, anchorThreads());

        // The speaker route stops the anchor, and the forced earpiece loop starts it again.
        assertTrue(data("useSpeaker").getBoolean("speaker"));
        assertEquals(0, anchorThreads());

        assertFalse(data("forceEarpieceLoop").getBoolean("speaker"));
        assertEquals(1, anchorThreads());
    }

    @Test
    public void anchorKeepsOneTrackAndStopsWithTheActivity() throws Exception {
        assertTrue(call("anchorStart").getBoolean("success"));
        // A second anchorStart must not start another thread.
        assertTrue(call("anchorStart").getBoolean("success"));
        assertEquals(1, anchorThreads());
        assertTrue(call("anchorStop").getBoolean("success"));
        assertEquals(0, anchorThreads());
        assertEquals(AudioManager.MODE_NORMAL, data("debugInfo").getInt("mode"));

        // Destroying the activity while in communication mode must stop the anchor and restore the
        // normal mode without any leave call.
        data("enterCommunication");
        controller.pause().stop().destroy();
        assertEquals(0, anchorThreads());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Implements(AudioManager.class)
    public static class ShadowFailingAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setSpeakerphoneOn(boolean on) {
            throw new SecurityException("route refused");
        }
    }

    @Test
    @Config(shadows = ShadowFailingAudioManager.class)
    public void failedRouteRejectsWithExceptionText() throws Exception {
        JSONObject reply = call("useSpeaker");
        assertFalse(reply.getBoolean("success"));
        // The message is the exception's toString: its class name, a colon and its text.
        assertEquals("java.lang.SecurityException: route refused",
                reply.getJSONObject("error").getString("message"));
    }
}
