/*
 * Runs as a sticky foreground service that checks every five seconds whether ActivityManager lists
 * a process named after this package. When none is listed, it sets an alarm that opens the app's
 * launcher activity five seconds later. The check loop lives on a Handler: onStartCommand posts
 * it, the runnable re-posts itself after each run, and onDestroy removes it. createNotification
 * supplies the foreground notification and sets up a low-importance channel on Android 8+.
 */
package com.example.codot;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.List;

public class WatchdogService extends Service {
    /**
     * The no-argument Handler binds to the thread that constructs the service, which for Android
     * services is the main thread, so every check runs there.
     */
    private Handler handler = new Handler();
    private static final String CHANNEL_ID = "WatchDogChannel";

    /**
     * scheduleRestart is called on every failed check, so while the app stays down a new alarm is
     * set every five seconds.
     */
    private Runnable checkAppTask = new Runnable() {
        @Override
        public void run() {
            if (!isAppRunning()) {
                scheduleRestart();
            }
            // The task reschedules itself on every run, until onDestroy removes it.
            handler.postDelayed(this, 5000); // Check every 5 seconds
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must come before the loop starts, because a service started with
        // startForegroundService has to enter the foreground promptly or the system stops it.
        // Notification id 2 identifies this service's ongoing notification.
        startForeground(2, createNotification());
        // Each start replaces the pending check, so only one polling loop runs.
        handler.removeCallbacks(checkAppTask);
        handler.post(checkAppTask);

        Log.d("Watchdog","watchdog service has started");
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restarts the polling loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkAppTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * createNotificationChannel with an existing id does not create a duplicate, so this can run
     * on every start.
     */
    private Notification createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Watchdog Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(serviceChannel);

            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Watchdog Running")
                    .setContentText("Monitoring app status...")
                    .setSmallIcon(android.R.drawable.ic_notification_overlay)
                    .build();
        } else {
            return new NotificationCompat.Builder(this)
                    .setContentTitle("Watchdog Running")
                    .setContentText("Monitoring app status...")
                    .setSmallIcon(android.R.drawable.ic_notification_overlay)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
        }
    }

    /**
     * Looks for a running process whose name equals the package name exactly, so a process named
     * with a ":suffix" would not match. Returns false when the ActivityManager is unavailable.
     */
    private boolean isAppRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
                if (process.processName.equals(getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the launch intent, and
     * AlarmManager replaces any alarm set with an equal PendingIntent. Repeated calls therefore
     * keep a single pending restart, moved to five seconds after the latest call. FLAG_IMMUTABLE
     * is required for PendingIntents on Android 12+.
     */
    private void scheduleRestart() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                long restartTime = Calendar.getInstance().getTimeInMillis() + 5000;

                try {
                    // setExactAndAllowWhileIdle fires even in Doze. On Android 12+ exact alarms
                    // need the exact-alarm permission, and the SecurityException thrown without it
                    // is caught, leaving no restart scheduled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Android 12+
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartTime, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Android 6+
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartTime, pendingIntent);
                    } else {
                        // Pre Android 6
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, restartTime, pendingIntent);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
