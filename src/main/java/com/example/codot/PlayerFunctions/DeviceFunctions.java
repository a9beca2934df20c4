/*
 * Builds JSON messages about the player and its activity and sends them over a WebSocket passed in
 * by the caller. It also runs root shell commands that press back and reboot the device, restarts
 * the app through an alarm when a monitoring service is found running, and posts
 * "ScreenCaptureMessage" broadcasts scoped to this package. Every method is static and keeps no
 * state, so callers pass in the socket, executor or Context that each call needs. The broadcasts
 * are picked up by the receiver that SocketPlugin registers and forwarded to the web layer as
 * "websocketMessage" events.
 */
package com.example.codot.PlayerFunctions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.codot.Utils.BatteryUtils;
import com.example.codot.Utils.DateTimeUtils;
import com.example.codot.Utils.NetworkUtils;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFunctions {

    /**
     * Sends one "playerInfo" message with a battery level suffixed by "%", e.g. 87 becomes "87%";
     * with no battery status, batteryPercent is left out. A JSONException is rethrown unchecked.
     */
    public static void sendDeviceInfo(WebSocket webSocket,String originalUserId, String playerAppVersion, Context context) {
        String localDate = DateTimeUtils.getCurrentLocalDateTime();

        String playerBatteryPercent = null;

        JSONObject batteryPayload = BatteryUtils.getBatteryStatus(context);

        if(batteryPayload != null) {
            try {
                // get throws JSONException when the key is missing, so a status object without
                // batteryLevel fails the whole send rather than just dropping the field.
                playerBatteryPercent = batteryPayload.get("batteryLevel").toString() + "%";
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        String mac = NetworkUtils.getMacAddress(null);

        JSObject playerInfo = new JSObject();
        playerInfo.put("playerCommand", "playerInfo");

        JSObject infoData = new JSObject();
        infoData.put("batteryPercent", playerBatteryPercent);
        infoData.put("localTime", localDate);
        infoData.put("updated_at", DateTimeUtils.getCurrentLocalDateTimeStamp());

        playerInfo.put("info", infoData);
        playerInfo.put("originalUserId", originalUserId);
        playerInfo.put("macAddress", mac);
        playerInfo.put("appVersion", playerAppVersion);

        System.out.print("THIS IS playerInfoObject" + playerInfo);

        // Unlike the other senders, this one does not check webSocket for null, so callers must
        // pass an open socket.
        webSocket.send(playerInfo.toString());
    }

    /**
     * Sends one "playerActivityLogs" message. activity, type and updated_at are put
     * unconditionally. Each boxed or string argument is added only when non-null, and
     * activity_parent_id, a primitive, uses 0 to mean absent, so a real parent id of 0 cannot be
     * sent. Any exception while building or sending is printed and swallowed, so callers get no
     * signal of failure. For example, SocketPlugin's playback event passes parent 0 and null
     * sub_type, interaction_id and parent_type, so the message carries activity, type, updated_at,
     * log and, if given, activity_id and duration, but no parent keys.
     */
    public static void sendPlayerActivity(WebSocket webSocket, String activity, String type, String sub_type, Integer activity_id, Integer interaction_id, Integer duration, int activity_parent_id, String parent_type, String log) {
        try {
            JSObject payload = new JSObject();
            payload.put("playerCommand", "playerActivityLogs");
            payload.put("activity", activity);
            payload.put("type", type);
            payload.put("updated_at", DateTimeUtils.getCurrentLocalDateTimeStamp());

            if (activity_id != null) {
                payload.put("activity_id", activity_id);
            }

            if (interaction_id != null) {
                payload.put("interaction_id", interaction_id);
            }

            if (duration != null) {
                payload.put("duration", duration);
            }

            if (sub_type != null) {
                payload.put("sub_type", sub_type);
            }

            if (activity_parent_id != 0) {
                payload.put("activity_parent_id", activity_parent_id);
            }

            if (log != null) {
                payload.put("log", log);
            }

            if (parent_type != null) {
                payload.put("activity_parent_type", parent_type);
            }

            // With no socket, this only logs to stderr and the payload is dropped.
            if (webSocket != null) {
                webSocket.send(payload.toString());
            } else {
                System.err.println("WebSocket is not initialized.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a message whose playerCommand is chosen by the caller and which carries only that
     * command and the log text. A null socket or any failure is reported to the console and
     * otherwise ignored.
     */
    public static void sendCrashActivity(WebSocket webSocket,String log, String playerCommand) {
        try {
            JSObject payload = new JSObject();
            payload.put("playerCommand", playerCommand);
            payload.put("log", log);

            if (webSocket != null) {
                webSocket.send(payload.toString());
            } else {
                System.err.println("WebSocket is not initialized.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs "input keyevent 4", Android's BACK key code, in a root shell. waitFor blocks the
     * calling thread until the shell command exits. If su cannot be run, the exception is only
     * printed.
     */
    public static void popScreen() {
        try {
            Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 4"}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once, and the root reboot command runs on the given executor one second later.
     * The exec is not waited on, and if su is missing or denied the exception is only printed.
     */
    public static void rebootDevice(ScheduledExecutorService scheduledExecutorService) {
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);  // Delay of 1 second
    }

    /**
     * Asks dumpsys, through a root shell piped to grep, whether the service named below is listed,
     * and reads only the first output line. Any failure to run su or read output counts as not
     * running. The reader is closed and the process destroyed in finally, so the shell process is
     * cleaned up even when the read throws.
     */
    private static boolean isServiceRunning(Context context) {
        String serviceName = "com.codot.manager/.MonitoringService";
        Process process = null;
        BufferedReader reader = null;
        try {
            // Execute the dumpsys command to get service information
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", "dumpsys activity services | grep '" + serviceName + "'"});

            // Read the output of the command
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // grep prints nothing when no line matches, so readLine returns null and the method
            // reports false.
            String line = reader.readLine();

            // Check if the output contains the package name
            return line != null && line.contains("com.codot.manager");

        } catch (Exception e) {
            // Handle exceptions (like permissions or execution issues)
            return false;
        }  finally {
            try {
                if (reader != null) reader.close();
                if (process != null) process.destroy();
            } catch (IOException ex) {
                Log.e("isServiceRunning", "" + ex);
            }
        }
    }

    /**
     * Restarts the app only when the monitoring service is reported running: it schedules the
     * launcher activity two seconds ahead, then ends the process with System.exit(0). If the
     * package has no launch intent or the service is not found, nothing happens. The fixed request
     * code 12345 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent,
     * so repeated calls leave only the newest. FLAG_IMMUTABLE is required for PendingIntents on
     * Android 12+.
     */
    public static void restartAppWithAlarm(Context context) {
        // Get the launch intent for the app
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (launchIntent != null) {
            boolean isRunning = isServiceRunning(context);

            if(isRunning) {
                // Ensure that the intent has a flag to start a new task
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // Create a PendingIntent from the launch intent
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Get the AlarmManager system service
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                if (alarmManager != null) {
                    // Set the alarm to restart the app after a delay (e.g., 2 seconds)
                    long delay = 2000; // 2 seconds delay
                    // RTC uses wall-clock time and does not wake a sleeping device, so the launch
                    // can wait until the device wakes. The process still exits below even if no
                    // alarm could be set.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
                }

                // Terminate the current app process to allow the alarm to launch it again
                System.exit(0);
            }
        }
    }

    /**
     * setPackage limits the broadcast to this app. SocketPlugin's receiver forwards it with no
     * param, because intParam defaults to 0 there and a missing stringParam becomes empty.
     */
    public static void sendMessageToIonic(Context context, String message) {
        Intent intent = new Intent("ScreenCaptureMessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Sends intParam. SocketPlugin forwards it as param only when it is above 0, so 0 or a
     * negative value arrives with no param at all.
     */
    public static void sendMessageWithParamToIonic(Context context, String message, int param) {
        Intent intent = new Intent("ScreenCaptureMessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("intParam", param);
        context.sendBroadcast(intent);
    }

    /**
     * Sends stringParam. It is forwarded only when it is non-empty and no positive intParam is
     * set, and the receiver treats a null value as empty.
     */
    public static void sendMessageWithParamToIonic(Context context, String message, String param) {
        Intent intent = new Intent("ScreenCaptureMessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("stringParam", param);
        context.sendBroadcast(intent);
    }
}
