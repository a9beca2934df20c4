// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), the activity that hosts the web
// layer. It creates the registered plugins, runs their handleOnStart when it starts and their
// handleOnDestroy when it is destroyed, and takes the web layer's part: callPlugin runs a
// @PluginMethod by plugin and method name with JSON options, and addListener receives the events
// that a plugin sends with notifyListeners.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                // A plugin class without @CapacitorPlugin makes getAnnotation return null, so this
                // line throws NullPointerException, where Capacitor rejects such a class with its
                // own invalid-plugin error.
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass, e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnStart();
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }

    /** Runs pluginName.methodName(options) as the web layer would; the call holds the answer. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin " + pluginName);
        }
        PluginCall call = new PluginCall(options);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException("Not a plugin method: " + methodName);
            }
            // The method runs at once on the calling thread, while Capacitor's bridge queues
            // plugin calls on a handler thread of its own.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + pluginName + "." + methodName, e);
        }
        return call;
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }
}
