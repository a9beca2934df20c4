/*
 * Checks MainActivity's lifecycle work under Robolectric: the plugin's broadcast receiver and the
 * watchdog start, the cache reset with its activity rebuild, and the watchdog's relaunch alarm.
 * Robolectric only records service starts, so tests that need a running service go through
 * AndroidHost.runServiceRequests. tearDown destroys whatever those tests started.
 */
package com.example.codot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        AndroidHost.stopAll();
    }

    @Test
    public void startRegistersThePluginAndItsReceiverAndStartsTheWatchdog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup() runs create, start and resume, so the watchdog start is already recorded, and it
        // is the first one.
        Intent watchdog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WatchdogService.class.getName(), watchdog.getComponent().getClassName());

        List<JSObject> events = new ArrayList<>();
        activity.addListener("Socket", "websocketMessage", events::add);
        Intent message = new Intent("ScreenCaptureMessage").setPackage(activity.getPackageName())
                .putExtra("message", "zoom").putExtra("intParam", 3).putExtra("stringParam", "x");
        // Back from the background first: the message still reaches the web layer once.
        controller.pause().stop().restart().resume();
        activity.sendBroadcast(message);
        // Idling the main looper delivers the broadcast before the assertion; events.toString()
        // showing a single entry proves a single delivery.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A positive int wins over the string.
        assertEquals("[{\"message\":\"zoom\",\"param\":3}]", events.toString());

        controller.pause().stop().destroy();
        // After destroy, no receiver for ScreenCaptureMessage remains.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(message).isEmpty());
    }

    @Test
    public void resetCacheEmptiesTheCacheAndReloadsTheUi() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        File cached = new File(activity.getCacheDir(), "pages/index.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        // The plugin answers before the UI reloads; MainActivity's reset receiver then does the
        // deleting.
        assertEquals("Cahce Reset", activity.callPlugin("Socket", "resetCache", new JSObject()).getResult().getString("status"));
        // recreate swaps in a new activity instance, so the controller's get() stops returning the
        // old one.
        assertTrue(AndroidHost.await(() -> controller.get() != activity));
        assertFalse(cached.exists());
        // The cache directory itself survives, only empty: list() gives zero names rather than
        // null.
        assertEquals(0, activity.getCacheDir().list().length);
    }

    @Test
    public void watchdogSetsARelaunchAlarmOnlyWhenTheAppProcessIsGone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        appProcess.processName = app.getPackageName();
        // With the app's own process listed, the watchdog sees the app as alive.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(appProcess));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        Intent start = new Intent(app, WatchdogService.class);
        // Started again by each new MainActivity: still one check every 5 s.
        app.startForegroundService(start);
        app.startForegroundService(start);
        AndroidHost.runServiceRequests();
        StringBuilder queue = new StringBuilder();
        android.os.Looper.getMainLooper().dump(queue::append, "");
        // Counts WatchdogService in the main looper's dump: split with limit -1 keeps trailing
        // parts, so n occurrences give n+1 parts.
        assertEquals(1, queue.toString().split("WatchdogService", -1).length - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No alarm is set while the app's process is listed.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // The watchdog's own process stays listed.
        appProcess.processName = app.getPackageName() + ":watchdog";
        // No process named exactly as the package remains, so one 5 s period of looper time lets
        // the watchdog set the relaunch alarm.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // The alarm's PendingIntent carries the launch intent for MainActivity.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        // Once the service is destroyed, the checks stop.
        app.stopService(start);
        AndroidHost.runServiceRequests();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // getNextScheduledAlarm took the relaunch alarm read above off the list, so null here
        // means no later check set a new one.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
