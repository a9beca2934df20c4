/*
 * Exposes a Capacitor plugin named "Socket" through which the web layer starts and stops
 * SocketService, sets fields on its running instance, and sends messages over its static
 * webSocket. Several methods look up SocketService.getInstance(), do nothing when it is null, and
 * still resolve the call, so a resolved status does not prove the action happened. In the other
 * direction, a receiver registered in handleOnStart turns "ScreenCaptureMessage" broadcasts, such
 * as those from DeviceFunctions, into "websocketMessage" events for JavaScript listeners. Service
 * state is reached through static members, so every method acts on whichever single instance is
 * current.
 */
package com.example.codot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.example.codot.PlayerFunctions.DeviceFunctions;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Socket")
public class SocketPlugin extends Plugin {

    /**
     * Receiver for "ScreenCaptureMessage" broadcasts. Once it is set, handleOnStart returns early,
     * so the receiver is registered only once.
     */
    private BroadcastReceiver mMessageReceiver;

    /**
     * Starts SocketService only when a token is given and no instance exists yet, passing the
     * token, base URL and app version as extras. On Android 8+ startForegroundService is used,
     * which obliges the service to call startForeground soon after it starts. The call resolves
     * "connected" as soon as the start is requested, not once a connection is made.
     */
    @PluginMethod
    public void connectWebSocket(PluginCall call) {
        String envBaseUrl = call.getString("baseUrl");  // Retrieve base URL
        String socketToken = call.getString("socketToken");  // Retrieve socket token
        String appVersion = call.getString("appVersion");

        // Only whether a token is present is logged, never the token itself.
        System.out.println("<-------- Player Socket Token  ----- >" + (socketToken != null ? "[redacted]" : null));
        System.out.println("<-------- Player base url  ----- >" + envBaseUrl);
        System.out.println("<-------- Player playerAppVersion  ----- >" + appVersion);

        if (socketToken != null) {
            // Check if the service is already connected
            if (SocketService.getInstance() == null) {
                Intent serviceIntent = new Intent(getContext(), SocketService.class);
                serviceIntent.putExtra("socketToken", socketToken);
                serviceIntent.putExtra("envBaseUrl", envBaseUrl);  // Add the base URL to the intent
                serviceIntent.putExtra("appVersion", appVersion);
                // Start service based on API level
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(serviceIntent);
                } else {
                    getContext().startService(serviceIntent);
                }

                // Resolve the call to indicate successful connection
                call.resolve(new JSObject().put("status", "connected"));
            } else {
                // Service is already running, resolve as already connected
                call.resolve(new JSObject().put("status", "already connected"));
            }
        } else {
            call.reject("Socket Token Not Found " + socketToken);
        }
    }

    /**
     * stopService returns false when the service was not running, but the call resolves "socket
     * disconnected" either way.
     */
    @PluginMethod
    public void disConnectWebSocket(PluginCall call) {
        Intent serviceIntent = new Intent(getContext(), SocketService.class);

        // Stop the service
        boolean stopped = getContext().stopService(serviceIntent);
        System.out.println("Service stop requested: " + stopped);

        call.resolve(new JSObject().put("status", "socket disconnected"));
    }

    /**
     * Here "connected" means only that both references are non-null; the socket's open state is
     * not queried.
     */
    @PluginMethod
    public void getSocketStatus(PluginCall call) {
        // Check if the SocketService instance exists and if the WebSocket is initialized/connected
        if (SocketService.getInstance() != null && SocketService.webSocket != null) {
            JSObject result = new JSObject();
            result.put("status", "connected");
            call.resolve(result);  // Resolve the call with status "connected"
        } else {
            call.reject("Socket not connected");  // Reject the call if the socket is not connected
        }
    }

    /**
     * Stores playerStatus on the running service, null if the key is absent. With no service, the
     * value is discarded but the call still resolves.
     */
    @PluginMethod
    public void setPlayerStatus(PluginCall call) {
        SocketService service = SocketService.getInstance();

        if (service != null) {
            service.playerStatus = call.getString("playerStatus");
        }

        JSObject result = new JSObject();
        result.put("status", "Event sent");
        call.resolve(result);
    }

    /**
     * Delegates to SocketService's static rebootPlayer only while an instance exists, and resolves
     * immediately either way.
     */
    @PluginMethod
    public void rebootPlayer(PluginCall call) {
        if (SocketService.getInstance() != null) {
            SocketService.rebootPlayer(); // Call the service's static reboot method
        }

        JSObject result = new JSObject();
        result.put("status", "Event sent");
        call.resolve(result);
    }

    /**
     * Passes the plugin's Context to the service's restart method. The call resolves "player
     * restarted" even when no instance exists and nothing was done.
     */
    @PluginMethod
    public void restartPlayer(PluginCall call) {
        if (SocketService.getInstance() != null) {
            SocketService.restartPlayer(getContext()); // Call the service's restart method
        }

        JSObject result = new JSObject();
        result.put("status", "player restarted");
        call.resolve(result);
    }

    /**
     * Stores syncStatus on the service whenever one exists. If the socket is also up, it sends
     * syncStatus as the playerCommand together with SocketService.userSocketId and resolves with
     * that same JSON. With a service but no socket, the status is still stored before the call is
     * rejected.
     */
    @PluginMethod
    public void sendPlayerSyncStatus(PluginCall call) {
        // Extract the message from the plugin call
        String syncStatus = call.getString("syncStatus");

        if(syncStatus != null) {
            // Log the message to check if it's being received
            System.out.println("Message from Ionic: " + syncStatus);

            // Store the status on the service
            SocketService socketService = SocketService.getInstance();
            if (socketService != null) {
                socketService.playerStatus = syncStatus;
            }

            // Check if the webSocket is available before using it
            if (socketService != null && SocketService.webSocket != null) {
                // Set the player status in the SocketService
                socketService.playerStatus = syncStatus;

                // Send the message through WebSocket
                JSObject json = new JSObject();
                // The sync status itself is sent as the command name, e.g. syncStatus "synced"
                // sends {"playerCommand":"synced",...}.
                json.put("playerCommand", syncStatus);
                json.put("originalUserId", SocketService.userSocketId);

                SocketService.webSocket.send(json.toString());

                // Resolve the PluginCall with the exact JSON that was sent
                call.resolve(json);
            } else {
                // Handle the case where webSocket is null
                call.reject("SocketService or WebSocket is not available.");
            }
        }
    }

    /**
     * Clears reOpenApp on the running instance. Without one nothing changes, and the call resolves
     * in both cases.
     */
    @PluginMethod
    public void DisableReopenApp(PluginCall call) {
        SocketService service = SocketService.getInstance();

        if (service != null) {
            service.reOpenApp = false;
        }

        JSObject result = new JSObject();
        result.put("status", "Event sent");
        call.resolve(result);
    }

    /**
     * Counterpart of DisableReopenApp: it sets the flag to true under the same conditions.
     */
    @PluginMethod
    public void EnableReopenApp(PluginCall call) {
        SocketService service = SocketService.getInstance();

        if (service != null) {
            service.reOpenApp = true;
        }

        JSObject result = new JSObject();
        result.put("status", "Event sent");
        call.resolve(result);
    }

    /**
     * brightness defaults to 100 when absent. The value is passed to the service without any range
     * check here.
     */
    @PluginMethod
    public void setBrightness(PluginCall call) {
        SocketService service = SocketService.getInstance();

        if (service != null) {
            int brightnessLevel = call.getInt("brightness", 100);

            Log.d("brightness", String.valueOf(brightnessLevel));
            service.setScreenBrightness(brightnessLevel);
        }

        JSObject result = new JSObject();
        result.put("status", "Event sent");
        call.resolve(result);
    }

    /**
     * Broadcasts "RESET_UI_RECEIVER" with no extras and resolves at once, without waiting for the
     * receiver to act.
     */
    @PluginMethod
    public void resetCache(PluginCall call) {
        Intent intent = new Intent("RESET_UI_RECEIVER");
        // Limited to this app, where MainActivity receives it.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);

        JSObject result = new JSObject();
        result.put("status", "Cahce Reset");
        call.resolve(result);
    }

    /**
     * Turns three event types into activity logs through DeviceFunctions.sendPlayerActivity.
     * "playerInitialization" sends type "Player Initialization", "playback" sends type "Playback"
     * with an optional duration, and "error" sends type "Playback" with sub_type "error" and an
     * optional parent id. Any other eventType sends nothing, yet the call resolves "Event sent",
     * because that status reflects only that the socket was available.
     */
    @PluginMethod
    public void sendEventToServer(PluginCall call) {
        String eventType = call.getString("eventType");
        String activity_name = call.getString("activity_name");
        String log = call.getString("log");
        Integer activity_id = call.getInt("activity_id");

        // Replacing null with an empty string means every event carries a log key, since
        // sendPlayerActivity skips only null logs.
        if(log == null) {
            log = "";
        }

        SocketService service = SocketService.getInstance();
        JSObject result = new JSObject();

        if (service != null && SocketService.webSocket != null) {
            switch (eventType) {
                case "playerInitialization":
                    DeviceFunctions.sendPlayerActivity(SocketService.webSocket,activity_name, "Player Initialization",null, activity_id, null, null, 0, null, log);
                    break;

                case "playback":
                    Integer duration = call.getInt("duration");
                    DeviceFunctions.sendPlayerActivity(SocketService.webSocket,activity_name, "Playback",null, activity_id, null, duration, 0, null, log);
                    break;

                case "error":
                    // A missing activity_parent_id becomes 0, which sendPlayerActivity treats as
                    // no parent and omits. For example, 17 is sent and 0 is not.
                    int activity_parent_id = call.getInt("activity_parent_id", 0);
                    DeviceFunctions.sendPlayerActivity(SocketService.webSocket, activity_name, "Playback",  "error", activity_id, null, null, activity_parent_id, null, log);
                    break;
            }

            result.put("status", "Event sent");
            call.resolve(result);
        } else {
            result.put("status", "Event not sent");
            call.resolve(result);
        }
    }

    /**
     * Forwards log and command to sendCrashActivity when the socket is up. The status tells the
     * web layer whether a send was attempted, and the call is always resolved, never rejected.
     */
    @PluginMethod
    public void sendCrashLogToServer(PluginCall call) {
        String log = call.getString("log");
        String playerCommand = call.getString("command");

        SocketService service = SocketService.getInstance();
        JSObject result = new JSObject();

        if (service != null && SocketService.webSocket != null) {
            DeviceFunctions.sendCrashActivity(SocketService.webSocket,log,playerCommand);
            result.put("status", "Error sent");
        }
        else {
            result.put("status", "Error not sent");
        }

        call.resolve(result);
    }

    /**
     * Builds and registers the receiver that forwards "ScreenCaptureMessage" broadcasts to
     * JavaScript listeners through sendMessageToIonic.
     */
    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        // Registered once, on the first start, and unregistered in handleOnDestroy.
        if (mMessageReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter("ScreenCaptureMessage");
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                // intParam defaults to 0 and a missing stringParam becomes empty, which are the
                // values sendMessageToIonic reads as no param.
                int param = intent.getIntExtra("intParam", 0);
                String stringParam = intent.getStringExtra("stringParam");

                Log.d("ionic", "received broadcast");

                if (stringParam == null) {
                    stringParam = "";
                }

                sendMessageToIonic(message, param, stringParam);
            }
        };

        // A registration failure is only printed. mMessageReceiver is already set by then, so
        // later starts do not retry.
        try {
            // Android 13+ requires an explicit export flag; the receiver is registered as not exported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mMessageReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the receiver added in handleOnStart so the Context no longer holds it after the
     * plugin is destroyed.
     */
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();

        if (mMessageReceiver != null) {
            getContext().unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Emits a "websocketMessage" event with the message and at most one param: a positive int
     * wins, otherwise a non-empty string is used. For example, intParam 5 with stringParam "x"
     * gives param 5, intParam 0 with "x" gives param "x", and 0 with "" gives no param.
     * stringParam must be non-null, which onReceive ensures.
     */
    private void sendMessageToIonic(String message, int param, String stringParam) {
        JSObject ret = new JSObject();
        ret.put("message", message);

        if (param > 0) {
            ret.put("param", param);
        } else if (!stringParam.isEmpty()) {
            ret.put("param", stringParam);
        }

        Log.d("ionic", "directing to ionic");
        notifyListeners("websocketMessage", ret);
    }
}
