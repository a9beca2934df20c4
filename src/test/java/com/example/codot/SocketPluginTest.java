/*
 * Drives the Socket plugin through activity.callPlugin, the way the web layer does, and checks
 * what a local MockWebServer backend receives over the socket. setUp starts the server with one
 * queued WebSocket upgrade and creates a fresh activity. call() follows each plugin call with
 * AndroidHost.runServiceRequests, so SocketService really starts or stops. Backend callbacks run
 * on server threads and hand results to the test thread through a blocking queue, a copy-on-write
 * list and volatile fields. suLogged reads su commands back from target/su.log.
 */
package com.example.codot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The Socket plugin as the web layer calls it, with a MockWebServer WebSocket as the backend. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginTest {
    /**
     * Deleted in setUp, so suLogged counts only the current test's commands.
     */
    private static final File SU_LOG = new File("target/su.log");

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> backendReceived = new LinkedBlockingQueue<>();
    private final List<JSObject> events = new CopyOnWriteArrayList<>();
    private volatile WebSocket backend;
    private volatile int closeCode;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SU_LOG.delete();
        // The static sender id outlives a test; it is reset so no answer carries an earlier test's
        // id.
        SocketService.userSocketId = null;
        // Only one upgrade is queued, so each test can open one socket.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                backend = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                backendReceived.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                closeCode = code;
                webSocket.close(1000, null);
            }
        }));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.addListener("Socket", "websocketMessage", events::add);
    }

    @After
    public void tearDown() throws Exception {
        AndroidHost.stopAll();
        server.shutdown();
    }

    private PluginCall call(String method, Object... options) throws Exception {
        JSObject data = new JSObject();
        // Options come as key, value pairs: call("setBrightness", "brightness", 40) sends
        // {"brightness":40}.
        for (int i = 0; i < options.length; i += 2) {
            data.put((String) options[i], options[i + 1]);
        }
        PluginCall call = activity.callPlugin("Socket", method, data);
        // Plugin calls only request service starts or stops; running them here means the service
        // exists before the test goes on.
        AndroidHost.runServiceRequests();
        return call;
    }

    private JSONObject nextAtBackend() throws Exception {
        // Waits five seconds at most; null means the player sent nothing.
        String text = backendReceived.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing reached the backend", text);
        return new JSONObject(text);
    }

    /** Connects and returns the playerInfo message that the backend received. */
    private JSONObject connect() throws Exception {
        PluginCall call = call("connectWebSocket", "baseUrl", "ws://127.0.0.1:" + server.getPort() + "/player",
                "socketToken", "secret", "appVersion", "1.2.3");
        assertEquals("connected", call.getResult().getString("status"));
        JSONObject info = nextAtBackend();
        // onOpen sets the field on OkHttp's thread; waiting here makes sure the test thread sees
        // it before status calls.
        assertTrue(AndroidHost.await(() -> SocketService.webSocket != null));
        return info;
    }

    private void fromBackend(String json) throws Exception {
        // The backend's socket is set in its onOpen on a server thread, so the test waits for it
        // before sending.
        assertTrue(AndroidHost.await(() -> backend != null));
        backend.send(json);
    }

    /** How often su was asked to run the command. */
    private static int suLogged(String command) {
        try {
            // A missing log file counts as zero runs.
            return Collections.frequency(Files.readAllLines(SU_LOG.toPath()), command);
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void connectOpensTheSocketWithTheTokenAndSendsPlayerInfoOnce() throws Exception {
        JSONObject info = connect();
        // The upgrade request shows the token added as a query parameter to the given path.
        RecordedRequest request = server.takeRequest();
        assertEquals("/player?token=secret", request.getPath());
        assertEquals("playerInfo", info.getString("playerCommand"));
        assertEquals("1.2.3", info.getString("appVersion"));
        // Robolectric gives no battery intent unless a test sets one: the level is unknown.
        assertFalse(info.getJSONObject("info").has("batteryPercent"));

        // A second connect, here without a baseUrl, reports already connected instead of opening
        // another socket.
        assertEquals("already connected", call("connectWebSocket", "socketToken", "secret").getResult().getString("status"));
        // A baseUrl without a socketToken is rejected.
        assertEquals("Socket Token Not Found null", call("connectWebSocket", "baseUrl", "ws://127.0.0.1:1/").getErrorMessage());
        // No second playerInfo arrives within 200 ms, so neither extra call sent anything.
        assertNull(backendReceived.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void playerInfoCarriesBatteryLocalTimeAndMac() throws Exception {
        connect();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 200);
        // Sticky, so BatteryUtils' registerReceiver(null, …) returns it: 87*100/200 = 43, shown as
        // 43%.
        activity.sendStickyBroadcast(battery);
        fromBackend("{\"playerCommand\":\"playerInfo\",\"originalUserId\":\"admin-7\"}");

        JSONObject info = nextAtBackend();
        assertEquals("admin-7", info.getString("originalUserId"));
        // The group is optional: with no interface that has a hardware address, getMacAddress
        // returns an empty string.
        assertTrue(info.getString("macAddress").matches("([0-9A-F]{2}(:[0-9A-F]{2}){5})?"));
        JSONObject data = info.getJSONObject("info");
        assertEquals("43%", data.getString("batteryPercent"));
        // These match the two DateTimeUtils formats; Z covers a zero offset.
        assertTrue(data.getString("localTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(data.getString("updated_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)"));
    }

    @Test
    public void statusIsConnectedOnlyWhileTheSocketIsOpen() throws Exception {
        assertEquals("Socket not connected", call("getSocketStatus").getErrorMessage());
        connect();
        assertEquals("connected", call("getSocketStatus").getResult().getString("status"));

        backend.close(1001, "going away");
        // onClosing clears webSocket, but the service stays alive, so getInstance is still set.
        assertTrue(AndroidHost.await(() -> SocketService.webSocket == null));
        assertNotNull(SocketService.getInstance());
        assertEquals("Socket not connected", call("getSocketStatus").getErrorMessage());
    }

    @Test
    public void disconnectStopsTheServiceAndClosesTheSocket() throws Exception {
        connect();
        assertEquals("socket disconnected", call("disConnectWebSocket").getResult().getString("status"));
        // SocketService.onDestroy closes with 1000, and the backend's onClosing records it.
        assertTrue(AndroidHost.await(() -> closeCode == 1000));
        assertNull(SocketService.getInstance());
    }

    @Test
    public void backendStatusRequestIsAnsweredWithTheStoredStatus() throws Exception {
        connect();
        // Stores playing as the status the backend's request below gets back.
        call("setPlayerStatus", "playerStatus", "playing");
        fromBackend("{\"playerCommand\":\"playerStatus\",\"originalUserId\":\"admin-7\"}");

        JSONObject answer = nextAtBackend();
        assertEquals("playing", answer.getString("playerCommand"));
        assertEquals("admin-7", answer.getString("originalUserId"));
    }

    @Test
    public void syncStatusIsSentAtOnceAndRejectedWithoutSocket() throws Exception {
        // Before connect there is no service, so the call is rejected.
        assertEquals("SocketService or WebSocket is not available.", call("sendPlayerSyncStatus", "syncStatus", "synced").getErrorMessage());
        connect();
        PluginCall call = call("sendPlayerSyncStatus", "syncStatus", "synced");
        // The message sent to the backend is exactly the call's result.
        assertEquals(call.getResult().toString(), nextAtBackend().toString());
        assertEquals("synced", SocketService.getInstance().playerStatus);
    }

    @Test
    public void eventsAndCrashLogsReachTheBackend() throws Exception {
        // Before connect, the event isn't sent and the call reports that.
        assertEquals("Event not sent", call("sendEventToServer", "eventType", "playback").getResult().getString("status"));
        connect();
        call("sendEventToServer", "eventType", "playerInitialization", "activity_name", "boot", "activity_id", 1);
        call("sendEventToServer", "eventType", "playback", "activity_name", "video", "activity_id", 2, "duration", 30);
        call("sendEventToServer", "eventType", "error", "activity_name", "video", "activity_id", 3,
                "activity_parent_id", 2, "log", "decoder failed");
        assertEquals("Error sent", call("sendCrashLogToServer", "log", "trace", "command", "playerCrash").getResult().getString("status"));

        // Frames arrive in send order over the one socket, so the four reads match the four calls.
        // eventType maps to labels such as Player Initialization and Playback, and a missing log
        // becomes an empty string. Only the error event carries a sub_type and a parent id.
        JSONObject init = nextAtBackend();
        assertEquals("playerActivityLogs", init.getString("playerCommand"));
        assertEquals("Player Initialization", init.getString("type"));
        assertEquals("", init.getString("log"));
        assertEquals(1, init.getInt("activity_id"));
        JSONObject playback = nextAtBackend();
        assertEquals("Playback", playback.getString("type"));
        assertEquals(30, playback.getInt("duration"));
        assertFalse(playback.has("sub_type"));
        JSONObject error = nextAtBackend();
        assertEquals("error", error.getString("sub_type"));
        assertEquals(2, error.getInt("activity_parent_id"));
        assertEquals("decoder failed", error.getString("log"));
        JSONObject crash = nextAtBackend();
        assertEquals("playerCrash", crash.getString("playerCommand"));
        assertEquals("trace", crash.getString("log"));
    }

    @Test
    public void otherCommandsReachTheWebLayerWithTheirParam() throws Exception {
        connect();
        fromBackend("{\"playerCommand\":\"showSlide\",\"param\":4}");
        fromBackend("{\"playerCommand\":\"openUrl\",\"param\":\"https://example.com\"}");
        fromBackend("{\"playerCommand\":\"refresh\"}");

        assertTrue(AndroidHost.await(() -> events.size() == 3));
        // A whole-number param keeps its int type; without a param there is no param key.
        assertEquals("{\"message\":\"showSlide\",\"param\":4}", events.get(0).toString());
        assertEquals("https://example.com", events.get(1).getString("param"));
        assertEquals("{\"message\":\"refresh\"}", events.get(2).toString());
    }

    @Test
    public void rebootRunsSuRebootAfterOneSecond() throws Exception {
        connect();
        assertEquals("Event sent", call("rebootPlayer").getResult().getString("status"));
        fromBackend("{\"playerCommand\":\"rebootPlayer\"}");
        // At 300 ms neither reboot has run; the plugin call and the backend command each lead to
        // one su reboot.
        Thread.sleep(300);
        assertEquals(0, suLogged("reboot"));
        assertTrue(AndroidHost.await(() -> suLogged("reboot") == 2));
    }

    @Test
    public void popScreenPressesBackAndRestartStaysWithoutTheManager() throws Exception {
        connect();
        fromBackend("{\"playerCommand\":\"popScreen\"}");
        fromBackend("{\"playerCommand\":\"restartPlayer\"}");
        fromBackend("{\"playerCommand\":\"refresh\"}");
        assertEquals("player restarted", call("restartPlayer").getResult().getString("status"));

        // Only refresh becomes an event, because popScreen and restartPlayer are handled inside
        // the player.
        assertTrue(AndroidHost.await(() -> events.size() == 1));
        assertEquals(1, suLogged("input keyevent 4"));
        // Both restarts, from the backend and from the plugin, check for the manager's service.
        // With it absent in the test, no alarm is set and the service keeps running.
        assertEquals(2, suLogged("dumpsys activity services | grep 'com.codot.manager/.MonitoringService'"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNotNull(SocketService.getInstance());
    }

    @Test
    public void reopenOnTaskRemovedFollowsTheSetting() throws Exception {
        connect();
        SocketService service = SocketService.getInstance();
        // A null root intent is enough, since onTaskRemoved only passes it on to super.
        service.onTaskRemoved(null);
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Needed because the relaunch starts from a service.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        call("DisableReopenApp");
        service.onTaskRemoved(null);
        // With reOpenApp false, nothing is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        call("EnableReopenApp");
        service.onTaskRemoved(null);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void brightnessSetsTheSystemSetting() throws Exception {
        connect();
        call("setBrightness", "brightness", 40);
        // 40*255/100 = 102, and the mode is switched to manual.
        assertEquals(102, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        call("setBrightness");
        // Without a brightness option the value is 255, which is what level 100 gives.
        assertEquals(255, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }
}
