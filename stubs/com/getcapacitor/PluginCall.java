// Stand-in for Capacitor's PluginCall: one call from the web layer to a @PluginMethod, with its data;
// what the method resolves or rejects goes to the caller's sink.
package com.getcapacitor;

public class PluginCall {
    // Receives each result: data on resolve (error null), or the error message on reject.
    public interface ResponseSink {
        void respond(JSObject data, String error);
    }

    private final ResponseSink sink;
    private final JSObject data;

    public PluginCall(ResponseSink sink, JSObject data) {
        this.sink = sink;
        this.data = data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String key) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        sink.respond(data, null);
    }

    public void reject(String message) {
        sink.respond(null, message);
    }
}
