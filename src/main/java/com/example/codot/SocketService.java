/*
 * Keeps one WebSocket to the backend alive as a foreground service and dispatches the JSON
 * commands that arrive on it. onStartCommand builds the URL from the intent's base URL and token
 * and opens the socket. The listener publishes the socket in the static webSocket field only once
 * it is open, and clears it on close or failure. handleCommand runs for each text frame: some
 * commands are answered over the socket, others reboot or restart the device, and the rest go on
 * to the web layer. The static instance, webSocket and userSocketId are shared with other classes
 * and last as long as the process does.
 */
package com.example.codot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.codot.PlayerFunctions.DeviceFunctions;
import com.getcapacitor.JSObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps the player's WebSocket to the backend, started by
 * SocketPlugin.connectWebSocket, and carries out the backend's commands.
 */
public class SocketService extends Service {
    private static final String TAG = "SocketService";
    private static final String CHANNEL_ID = "SocketServiceChannel";
    /**
     * The single shared thread handed to DeviceFunctions.rebootDevice.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * isn't running.
     */
    private static SocketService instance;

    /** The open socket; null while it is not open. */
    public static WebSocket webSocket;
    /** The sender id of the backend's last command, sent back with the player's answers. */
    public static String userSocketId;

    /**
     * Stored from the web layer and sent back as the answer to the backend's playerStatus command.
     */
    public String playerStatus;
    /**
     * Read by onTaskRemoved; when false, removing the app's task doesn't relaunch it.
     */
    public boolean reOpenApp = true;
    private String appVersion;

    public static SocketService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, because a service started with startForegroundService must call
        // startForeground promptly; creating an existing channel again changes nothing.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Socket Service", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Player connected")
                .setSmallIcon(android.R.drawable.ic_notification_overlay)
                .build());

        // Opens a socket only when none is open; a repeated start while one is open only renews
        // the notification. A null intent supplies no URL, so nothing is opened.
        if (intent != null && webSocket == null) {
            appVersion = intent.getStringExtra("appVersion");
            String envBaseUrl = intent.getStringExtra("envBaseUrl");
            // OkHttp takes ws and wss URLs as http and https.
            HttpUrl url = envBaseUrl == null ? null : HttpUrl.parse(envBaseUrl.replaceFirst("^ws", "http"));
            if (url == null) {
                Log.e(TAG, "No valid base URL: " + envBaseUrl);
            } else {
                // The token goes into the query, e.g. /player?token=secret. The socket itself is
                // published only when onOpen fires.
                url = url.newBuilder().addQueryParameter("token", intent.getStringExtra("socketToken")).build();
                client.newWebSocket(new Request.Builder().url(url).build(), listener);
            }
        }
        // If the system kills the service, it restarts it with this same intent, so the URL and
        // token are there again to reconnect.
        return START_REDELIVER_INTENT;
    }

    /**
     * OkHttp calls these methods on its own thread, not the main thread, so handleCommand runs
     * there too.
     */
    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            webSocket = socket;
            // userSocketId holds the last sender seen and is null before any command has arrived.
            DeviceFunctions.sendDeviceInfo(socket, userSocketId, appVersion, SocketService.this);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            handleCommand(socket, text);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Cleared first so status checks fail at once; close(1000) answers the backend's close
            // and completes the handshake.
            webSocket = null;
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            Log.e(TAG, "Socket failed", t);
            // This method doesn't reconnect; a new socket needs another start while webSocket is
            // null.
            webSocket = null;
        }
    };

    private void handleCommand(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            // A frame that isn't JSON or has no playerCommand throws JSONException and is only
            // logged.
            String command = message.getString("playerCommand");
            // Updated before the switch so the answers below carry the current sender; when the
            // key is absent, the previous sender stays.
            if (message.has("originalUserId")) {
                userSocketId = message.getString("originalUserId");
            }
            switch (command) {
                case "playerInfo":
                    DeviceFunctions.sendDeviceInfo(socket, userSocketId, appVersion, this);
                    break;
                case "playerStatus":
                    // The stored status travels as the playerCommand value, e.g.
                    // {"playerCommand":"playing","originalUserId":"admin-7"}.
                    socket.send(new JSObject().put("playerCommand", playerStatus).put("originalUserId", userSocketId).toString());
                    break;
                case "rebootPlayer":
                    rebootPlayer();
                    break;
                case "restartPlayer":
                    restartPlayer(this);
                    break;
                case "popScreen":
                    DeviceFunctions.popScreen();
                    break;
                default:
                    // A whole JSON number such as 4 parses as Integer and takes the int path; 4.5
                    // parses as Double and, like true or an object, falls through to the message
                    // without a param.
                    Object param = message.opt("param");
                    if (param instanceof Integer) {
                        DeviceFunctions.sendMessageWithParamToIonic(this, command, (Integer) param);
                    } else if (param instanceof String) {
                        DeviceFunctions.sendMessageWithParamToIonic(this, command, (String) param);
                    } else {
                        DeviceFunctions.sendMessageToIonic(this, command);
                    }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Not a player command: " + text, e);
        }
    }

    /** Sets the system screen brightness; level runs from 0 to 100. */
    public void setScreenBrightness(int level) {
        ContentResolver resolver = getContentResolver();
        try {
            // Manual mode is set first so automatic brightness doesn't override the value; without
            // write-settings permission putInt throws SecurityException, which is only logged.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Multiplying before dividing keeps the integer result: level 40 gives 40*255/100 =
            // 102, and level 100 gives 255.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level * 255 / 100);
        } catch (SecurityException e) {
            Log.e(TAG, "Brightness not set", e);
        }
    }

    public static void rebootPlayer() {
        DeviceFunctions.rebootDevice(scheduledExecutorService);
    }

    public static void restartPlayer(Context context) {
        DeviceFunctions.restartAppWithAlarm(context);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (reOpenApp && launchIntent != null) {
            // Required when an activity is started from a service rather than from an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (webSocket != null) {
            // Close code 1000 is what the backend's onClosing receives.
            webSocket.close(1000, "Service stopped");
        }
        webSocket = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only ever started.
        return null;
    }
}
