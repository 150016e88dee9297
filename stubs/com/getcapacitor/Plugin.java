// Stand-in for Capacitor's Plugin: the base of a plugin, with its events to the web layer's listeners
// and its permission aliases.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    static final int PERMISSION_REQUEST = 9538;

    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private String[] permissionAliases;
    private PluginCall permissionCall;
    private String permissionCallback;

    public void load() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    // Each listener's call is resolved with the event's data; with no listener, a retained event
    // waits for the first one.
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (this) {
            calls = listeners.get(eventName);
            if (calls == null) {
                if (retainUntilConsumed) {
                    retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                }
                return;
            }
            calls = new ArrayList<>(calls);
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    // The web layer's listener: {"eventName"}; the call stays and is resolved with every event.
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> waiting;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            waiting = retained.remove(eventName);
        }
        for (int i = 0; waiting != null && i < waiting.size(); i++) {
            call.resolve(waiting.get(i));
        }
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            result.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> aliases = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            aliases.add(permission.alias());
        }
        requestPermissionForAliases(aliases.toArray(new String[0]), call, "checkPermissions");
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                if (!askedPermissions().getBoolean(alias, false)) {
                    return PermissionState.PROMPT;
                }
                return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) ? PermissionState.PROMPT_WITH_RATIONALE : PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[] {alias}, call, callbackName);
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) {
            permissions.addAll(permissionStrings(alias));
        }
        permissionAliases = aliases;
        permissionCall = call;
        permissionCallback = callbackName;
        // The request goes through ActivityCompat.requestPermissions with a fixed request code,
        // and its result returns via BridgeActivity.onRequestPermissionsResult. Capacitor's Plugin
        // launches the request through an activity result launcher instead.
        ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[0]), PERMISSION_REQUEST);
    }

    // The system's answer (through BridgeActivity): the aliases count as asked, and the callback
    // method named in the request gets the saved call.
    void onRequestPermissionsResult() throws ReflectiveOperationException {
        if (permissionCall == null) {
            return;
        }
        SharedPreferences.Editor asked = askedPermissions().edit();
        for (String alias : permissionAliases) {
            asked.putBoolean(alias, true);
        }
        asked.apply();
        PluginCall call = permissionCall;
        permissionCall = null;
        // The callback is found by name alone, in this class or a superclass, without checking
        // @PermissionCallback. Capacitor only calls callback methods that carry that annotation.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method callback = c.getDeclaredMethod(permissionCallback, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(this, call);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
    }

    private List<String> permissionStrings(String alias) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                strings.addAll(Arrays.asList(permission.strings()));
            }
        }
        return strings;
    }

    private SharedPreferences askedPermissions() {
        return getContext().getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE);
    }
}
