/*
 * Ties the web bridge to the app's lifetime: onCreate registers the Socket plugin, starts the
 * watchdog and begins listening for the reset broadcast, and onDestroy drops that listener again.
 */
package com.example.codot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.io.File;

/**
 * The app's start: hosts the web layer with SocketPlugin registered, starts WatchdogService, and
 * on the RESET_UI_RECEIVER broadcast (SocketPlugin.resetCache) empties the cache and reloads the UI.
 */
public class MainActivity extends BridgeActivity {

    private final BroadcastReceiver resetUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Empties the cache directory but keeps the directory itself; recreate then rebuilds
            // the activity, so the web layer loads again without the removed files.
            deleteContents(getCacheDir());
            recreate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(SocketPlugin.class);
        super.onCreate(savedInstanceState);

        Intent watchdogIntent = new Intent(this, WatchdogService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(watchdogIntent);
        } else {
            startService(watchdogIntent);
        }

        IntentFilter filter = new IntentFilter("RESET_UI_RECEIVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so only broadcasts from inside the app reach the receiver.
            registerReceiver(resetUiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resetUiReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(resetUiReceiver);
        super.onDestroy();
    }

    /**
     * Depth first: a folder's children go before the folder, because a non-empty folder can't be
     * deleted; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }
}
