/*
 * Starts KeepAliveService through its ensureRunning helper on every broadcast it receives,
 * whatever the intent's action.
 */
package com.alranix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // поднимаем KeepAliveService
        KeepAliveService.ensureRunning(context);
    }
}
