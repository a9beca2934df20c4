// Stand-in for Capacitor's Plugin base class (com.getcapacitor): the context it runs in, the
// events it sends to the web layer, and the start and destroy hooks that BridgeActivity runs.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    Context context;
    final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public Context getContext() {
        return context;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            // Listeners run here at once, in the same thread, while Capacitor sends the event over
            // the bridge to the web layer.
            listener.accept(data);
        }
    }

    protected void handleOnStart() {
    }

    protected void handleOnDestroy() {
    }
}
