// Stand-in for Capacitor's PluginCall (com.getcapacitor): one call from the web layer, with its
// options, and the answer the plugin gives it by resolve or reject.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject data) {
        // The answer is only stored for getResult, while Capacitor's resolve sends it back to the
        // web layer.
        result = data;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /** What the plugin resolved, or null. */
    public JSObject getResult() {
        return result;
    }

    /** The message the plugin rejected with, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
