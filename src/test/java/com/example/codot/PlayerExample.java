/*
 * Runs the app's connect path end to end under Robolectric and prints what happens instead of
 * asserting. A real backend can be named through system properties. Otherwise a local
 * MockWebServer accepts one WebSocket upgrade and prints every frame the player sends. After setup
 * the watchdog starts and connectWebSocket starts SocketService. Once the socket is open,
 * getSocketStatus is called before everything is torn down.
 */
package com.example.codot;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The app's start under Robolectric: mvn -q test -Dtest=PlayerExample [-DbaseUrl=ws://… -DsocketToken=…]
 * Without a baseUrl, a MockWebServer WebSocket on 127.0.0.1 plays the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        String baseUrl = System.getProperty("baseUrl");
        MockWebServer backend = null;
        if (baseUrl == null) {
            backend = new MockWebServer();
            // Only one response is queued, so only the first connection gets the upgrade.
            backend.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    System.out.println("backend received: " + text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answers the player's close so the close handshake completes on shutdown.
                    webSocket.close(1000, null);
                }
            }));
            // Port 0 takes any free port, which getPort reads back for the URL.
            backend.start(InetAddress.getByName("127.0.0.1"), 0);
            baseUrl = "ws://127.0.0.1:" + backend.getPort() + "/";
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.addListener("Socket", "websocketMessage", event -> System.out.println("websocketMessage: " + event));
        AndroidHost.runServiceRequests();

        JSObject options = new JSObject().put("baseUrl", baseUrl)
                .put("socketToken", System.getProperty("socketToken", "example-token")).put("appVersion", "1.0");
        PluginCall call = activity.callPlugin("Socket", "connectWebSocket", options);
        System.out.println("connectWebSocket: " + (call.getResult() != null ? call.getResult() : "rejected: " + call.getErrorMessage()));
        // The SocketService start that connectWebSocket asks for only runs here.
        AndroidHost.runServiceRequests();

        // The result is ignored: if the socket doesn't open within five seconds, getSocketStatus
        // prints the rejection instead.
        AndroidHost.await(() -> SocketService.webSocket != null);
        call = activity.callPlugin("Socket", "getSocketStatus", new JSObject());
        System.out.println("getSocketStatus: " + (call.getResult() != null ? call.getResult() : "rejected: " + call.getErrorMessage()));
        // Destroys SocketService, which closes the socket with 1000 before the server shuts down.
        AndroidHost.stopAll();
        if (backend != null) {
            backend.shutdown();
        }
    }
}
