// Stand-in for Capacitor's Bridge: loads the registered plugins for BridgeActivity and carries the web
// layer's calls to them. The web layer (a test, here) calls
//   bridge.callPluginMethod("PlotlinePlugin", "initPlotline", data, (result, error) -> ...)
// and adds an event listener with the method "addListener" and {"eventName": ...}: its sink then gets
// every event. Methods run on the calling thread; a sink is called on the thread that resolves.
package com.getcapacitor;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                PluginHandle handle = new PluginHandle(this, pluginClass);
                plugins.put(handle.getId(), handle);
                handle.getInstance().load();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /**
     * Runs the method on the calling thread, unlike Capacitor, which posts plugin calls to its own
     * background thread.
     */
    public void callPluginMethod(String pluginId, String methodName, JSObject data, PluginCall.ResponseSink sink) {
        PluginCall call = new PluginCall(sink, data);
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject("Plugin " + pluginId + " is not implemented");
        } else {
            handle.invoke(methodName, call);
        }
    }

    void onRequestPermissionsResult() throws ReflectiveOperationException {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().onRequestPermissionsResult();
        }
    }
}
