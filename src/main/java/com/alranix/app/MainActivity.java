package com.alranix.app;

import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's only screen: the Capacitor bridge with the AudioRoute plug-in. Call notifications
 * open it, so from API 27 it shows over the lock screen and turns the screen on.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plug-ins are registered before the bridge starts in super.onCreate / onStart.
        registerPlugin(AudioRoutePlugin.class);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ApiCompat.showWhenLocked(this, true);
            ApiCompat.turnScreenOn(this, true);
        }
    }
}
