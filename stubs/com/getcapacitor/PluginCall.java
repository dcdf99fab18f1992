// Stand-in for Capacitor's host framework (not served on Maven Central): one call from the page,
// its options, and the way back.
package com.getcapacitor;

import org.json.JSONObject;

import java.util.function.Consumer;

public class PluginCall {
    private final JSONObject options;
    private final Consumer<JSObject> onResolve;
    private final Consumer<String> onReject;

    PluginCall(JSONObject options, Consumer<JSObject> onResolve, Consumer<String> onReject) {
        this.options = options;
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** Calls here stay answerable until the page stops listening, so there is nothing to keep. */
    public void setKeepAlive(Boolean keepAlive) {
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        onResolve.accept(data);
    }

    public void reject(String message) {
        onReject.accept(message);
    }
}
