// Stand-in for Capacitor's PluginHandle: one loaded plugin in the bridge, with its id and its
// @PluginMethod methods.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    private final String id;
    private final Plugin instance;

    PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        // A class without @CapacitorPlugin still loads here, under its simple name; Capacitor
        // refuses such a plugin.
        id = annotation == null || annotation.name().isEmpty() ? pluginClass.getSimpleName() : annotation.name();
        instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    // Calls the @PluginMethod of that name; a missing method or one that throws rejects the call.
    void invoke(String methodName, PluginCall call) {
        for (Method method : instance.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(instance, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(e.toString());
                }
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented by " + id);
    }
}
