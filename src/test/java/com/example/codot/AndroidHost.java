/*
 * Takes the system's part in service handling for Robolectric tests, where the app's startService
 * and stopService calls are only recorded. runServiceRequests turns those records into created,
 * started and destroyed services. The running map holds one controller per service class and is
 * static, so stopAll must clear it between tests.
 */
package com.example.codot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays Android's part under Robolectric: runs the services the app asks to start or stop. */
final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Carries out the app's pending stopService and startService requests. */
    static void runServiceRequests() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are applied before starts, so a stop followed by a start in the same batch ends
        // with a fresh service.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A second start reuses the running service and only calls startCommand again, as
            // Android does.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            running.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    static void stopAll() {
        running.values().forEach(ServiceController::destroy);
        running.clear();
    }

    /** Runs the main looper until the condition holds; false after five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds. Idling runs work posted to the main thread,
        // and the sleep gives OkHttp's threads time to progress.
        for (int i = 0; i < 250; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
