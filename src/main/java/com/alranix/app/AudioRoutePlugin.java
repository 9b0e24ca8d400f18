/*
 * Capacitor plugin that lets the web layer switch the phone between call audio mode and normal
 * mode, and between earpiece and loudspeaker. Alongside the route it runs an anchor: an AudioTrack
 * with voice-communication usage that a background thread keeps feeding with zero bytes, so silent
 * call audio plays while the mode is set. enterCommunication, useEarpiece and forceEarpieceLoop
 * start the anchor, while useSpeaker, leaveCommunication, anchorStop and handleOnDestroy stop it.
 * The track, the thread and the volatile flag are shared by the plugin methods and the writer
 * thread. Five of the eight methods resolve with a snapshot of AudioManager state.
 */
package com.alranix.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    private AudioManager am;
    /**
     * startAnchor treats a non-null track as already running and stopAnchor resets it to null, so
     * repeated starts never build a second track.
     */
    private AudioTrack anchorTrack;
    private Thread anchorThread;
    /**
     * Volatile so the writer thread sees stopAnchor's false and leaves its loop.
     */
    private volatile boolean anchorRunning = false;

    private AudioManager getAM() {
        if (am == null) am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        return am;
    }

    private void startAnchor() {
        if (anchorTrack != null) return; // уже работает

        final int sampleRate = 8000;
        // Minimum stream buffer for 8000 Hz mono 16-bit, raised to at least 2048 bytes. A negative
        // error code from getMinBufferSize also becomes 2048.
        int buf = Math.max(AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);

        // Тихий "якорь" — без реального контента (тишина)
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setSampleRate(sampleRate)
                .build();

        anchorTrack = new AudioTrack(
                attrs,
                fmt,
                buf,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );

        // Java zero-fills new arrays, and zero PCM samples are silence. A 2048-byte chunk is 1024
        // samples, which is 128 ms of audio at 8000 Hz.
        byte[] chunk = new byte[buf]; // нулевой буфер — тишина
        anchorTrack.play();
        anchorRunning = true;

        // WRITE_BLOCKING paces the loop at playback speed. Any Throwable from write ends the
        // thread without a report.
        anchorThread = new Thread(() -> {
            try {
                while (anchorRunning) {
                    anchorTrack.write(chunk, 0, chunk.length, AudioTrack.WRITE_BLOCKING);
                }
            } catch (Throwable ignored) {}
        }, "AudioRouteAnchor");
        anchorThread.start();
    }

    private void stopAnchor() {
        // The flag is cleared first so the loop exits after its current write. join waits at most
        // 200 ms, and then the track is stopped and released whether or not the thread has
        // finished.
        anchorRunning = false;
        if (anchorThread != null) {
            try { anchorThread.join(200); } catch (InterruptedException ignored) {}
            anchorThread = null;
        }
        if (anchorTrack != null) {
            try { anchorTrack.stop(); } catch (Throwable ignored) {}
            try { anchorTrack.release(); } catch (Throwable ignored) {}
            anchorTrack = null;
        }
    }

    // ======== ПУБЛИЧНЫЕ МЕТОДЫ ========

    @PluginMethod
    public void enterCommunication(PluginCall call) {
        // Call mode is set first, then Bluetooth SCO and speakerphone are switched off to leave
        // the earpiece route, and only then does the anchor start. Any Throwable rejects the call
        // with its toString text.
        try {
            AudioManager a = getAM();
            a.setMode(AudioManager.MODE_IN_COMMUNICATION);
            a.stopBluetoothSco();
            a.setBluetoothScoOn(false);
            a.setSpeakerphoneOn(false); // начнем с «ушного»
            startAnchor();
            call.resolve(debugInfoObject());
        } catch (Throwable t) { call.reject(t.toString()); }
    }

    @PluginMethod
    public void leaveCommunication(PluginCall call) {
        try {
            // The anchor stops before the mode returns to MODE_NORMAL.
            stopAnchor();
            AudioManager a = getAM();
            a.setSpeakerphoneOn(false);
            a.setMode(AudioManager.MODE_NORMAL);
            call.resolve();
        } catch (Throwable t) { call.reject(t.toString()); }
    }

    @PluginMethod
    public void useEarpiece(PluginCall call) {
        try {
            AudioManager a = getAM();
            a.setSpeakerphoneOn(false);
            if (a.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                a.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            startAnchor(); // поддержим активный IN_COMMUNICATION
            call.resolve(debugInfoObject());
        } catch (Throwable t) { call.reject(t.toString()); }
    }

    @PluginMethod
    public void useSpeaker(PluginCall call) {
        try {
            AudioManager a = getAM();
            stopAnchor();
            a.setSpeakerphoneOn(true);   // переключаем маршрут
            call.resolve(debugInfoObject());
        } catch (Throwable t) { call.reject(t.toString()); }
    }

    @PluginMethod
    public void anchorStart(PluginCall call) {
        // Unlike the route methods, these have no try block, so a Throwable from the anchor
        // escapes instead of rejecting the call.
        startAnchor();
        call.resolve();
    }

    @PluginMethod
    public void anchorStop(PluginCall call) {
        stopAnchor();
        call.resolve();
    }

    /**
     * «Крепкий» способ вернуть на ухо:
     * 1) быстро включить динамик
     * 2) выключить динамик, поднять якорь
     */
    @PluginMethod
    public void forceEarpieceLoop(PluginCall call) {
        try {
            AudioManager a = getAM();
            // Turns the speaker on for about 120 ms, then off, then ensures the anchor runs. The
            // sleep blocks the thread running the plugin method, and an interrupt only shortens
            // the pause.
            a.setSpeakerphoneOn(true);
            try { Thread.sleep(120); } catch (InterruptedException ignored) {}
            a.setSpeakerphoneOn(false);

            startAnchor();
            call.resolve(debugInfoObject());
        } catch (Throwable t) { call.reject(t.toString()); }
    }

    @PluginMethod
    public void debugInfo(PluginCall call) {
        call.resolve(debugInfoObject());
    }

    private JSObject debugInfoObject() {
        AudioManager a = getAM();
        JSObject o = new JSObject();
        o.put("mode", a.getMode()); // 0=NORMAL, 3=IN_COMMUNICATION
        o.put("speaker", a.isSpeakerphoneOn());
        o.put("btSco", a.isBluetoothScoOn());
        o.put("musicActive", a.isMusicActive());
        o.put("isVolumeFixed", a.isVolumeFixed());
        return o;
    }

    /**
     * On plugin destruction the anchor is stopped and the mode put back to MODE_NORMAL, ignoring
     * errors, so the phone is not left in call mode.
     */
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        stopAnchor();
        try { getAM().setMode(AudioManager.MODE_NORMAL); } catch (Throwable ignored) {}
    }
}
