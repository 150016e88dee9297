/*
 * A Capacitor plugin that connects the Plotline SDK and Firebase Cloud Messaging to the app's
 * JavaScript. load() stores the bridge in a static field, which lets the messaging service and the
 * static methods reach the live plugin instance. A notification click is kept in savedClickdata
 * until an instance exists and JavaScript has called setListenersReady. load, both init methods
 * and setListenersReady each retry delivering it. register fetches the push token, stores it with
 * Plotline and emits it as a "registration" event, or emits "registrationError" on failure.
 */
package com.daltatra.PlotlinePlugin;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talvarex.operatorapp.R;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;

import org.json.JSONObject;

import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;

@CapacitorPlugin(name = "PlotlinePlugin", permissions = @Permission(alias = PlotlinePlugin.PUSH_NOTIFICATIONS, strings = { Manifest.permission.POST_NOTIFICATIONS }))
public class PlotlinePlugin extends Plugin {
    // This alias is the key under which notification permission state is reported and requested.
    // The annotation above maps it to POST_NOTIFICATIONS.
    static final String PUSH_NOTIFICATIONS = "receive";
    private static final String EVENT_TOKEN_CHANGE = "registration";
    private static final String EVENT_TOKEN_ERROR = "registrationError";
    // Static so that MessagingService and the static methods can look up the plugin. It stays null
    // until load() runs.
    public static Bridge staticBridge;
    // Holds at most one pending click payload, so a newer undelivered click replaces an older one.
    // It is cleared only after a successful dispatch.
    public static JSONObject savedClickdata;
    // Only ever set, to true, by setListenersReady. Until then, clicks are saved and not emitted.
    public static Boolean isListenerReady = false;
    public NotificationManager notificationManager;
    public MessagingService firebaseMessagingService;

    // Returns null when no bridge has been stored, the bridge has no web view, or no plugin is
    // registered as "PlotlinePlugin". Callers must check for null.
    public static PlotlinePlugin getPlotlinePluginInstance() {
        if (staticBridge != null && staticBridge.getWebView() != null) {
            PluginHandle plugin = staticBridge.getPlugin("PlotlinePlugin");
            if (plugin == null) {
                return null;
            }
            return (PlotlinePlugin) plugin.getInstance();
        } else {
            return null;
        }
    }

    @Override
    public void load() {
        super.load();
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        firebaseMessagingService = new MessagingService();
        // Assigned before the saved-click retry below, so that getPlotlinePluginInstance can find
        // this instance.
        staticBridge = this.bridge;
        Plotline.registerApplication(getActivity().getApplication());
        PlotlinePush.setPlotlineNotificationMetaData(getContext(), new PlotlineNotificationConfig(R.drawable.ic_push_icon));
        // Delivery here still needs isListenerReady. If JavaScript has not yet called
        // setListenersReady, the payload simply stays saved.
        if(savedClickdata != null) {
            notifyPushNotificationClicked(savedClickdata);
        }
    }

    @PluginMethod
    public void initPlotlineAnonymous(PluginCall call) {
        Log.d("Plotline", "Plotline Anonymous Init Called");
        String appKey = call.getString("apiKey");
        // A missing or empty key skips initialisation silently, and the call still resolves.
        if(appKey != null && !appKey.isEmpty()) {
            Plotline.init(getContext(), appKey);
        }
        if (savedClickdata != null) {
            notifyPushNotificationClicked(savedClickdata);
        }
        call.resolve();
    }

    @PluginMethod
    public void initPlotline(PluginCall call) {
        Log.d("Plotline", "Plotline Init Called");
        String userId = call.getString("userId");
        String appKey = call.getString("apiKey");
        // Both values are required. If either is missing or empty, Plotline is not initialised,
        // yet the call still resolves without an error.
        if(userId != null && !userId.isEmpty() && appKey != null && !appKey.isEmpty()) {
            Plotline.init(getContext(), appKey, userId);
        }
        if (savedClickdata != null) {
            notifyPushNotificationClicked(savedClickdata);
        }
        call.resolve();
    }

    @PluginMethod
    public void setListenersReady(PluginCall call) {
        Log.d("Plotline", "setListenersReady Called");
        isListenerReady = true;
        // For example, a click that arrived before JavaScript was ready was saved earlier. The
        // flag is now true, so that click is emitted here and savedClickdata is cleared.
        if (savedClickdata != null) {
            notifyPushNotificationClicked(savedClickdata);
        }
        call.resolve();
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        Log.d("Plotline", "Plotline checkPermissions Called");
        // TIRAMISU is API 33. On older versions the result is built by hand in the same
        // alias-keyed shape that the superclass returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12 and lower will not show the permission popup
            JSObject result = new JSObject();
            result.put(PUSH_NOTIFICATIONS, "granted");
            call.resolve(result);
        } else {
            super.checkPermissions(call);
        }
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        Log.d("Plotline", "Plotline requestPermissions Called");
        // If permission is already granted, the prompt is skipped. Otherwise the system asks the
        // user, and permissionsCallback answers the call afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState(PUSH_NOTIFICATIONS) == PermissionState.GRANTED) {
            // Android 12 and lower will not show the permission popup
            JSObject result = new JSObject();
            result.put(PUSH_NOTIFICATIONS, "granted");
            call.resolve(result);
        } else {
            requestPermissionForAlias(PUSH_NOTIFICATIONS, call, "permissionsCallback");
        }
    }

    @PluginMethod
    public void register(PluginCall call) {
        // Enables automatic token generation so that getToken below can produce a token.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(
                    task -> {
                        if (!task.isSuccessful()) {
                            sendError(task.getException().getLocalizedMessage());
                            return;
                        }
                        // Forward the new FCM token
                        sendToken(task.getResult());
                    }
                );

        // Resolves at once, before the token arrives. The outcome reaches JavaScript only through
        // the "registration" or "registrationError" events.
        call.resolve();
    }

    @PluginMethod
    // clears the FCM token stored by Plotline
    public void unregister(PluginCall call) {
        Log.d("Plotline", "Plotline deRegisterPush Called");
        // Firebase's own token is left as it is. A later register call or token refresh stores a
        // real token with Plotline again.
        PlotlinePush.setFcmToken(getContext(), "");
        call.resolve();
    }

    @PluginMethod
    public void setPushPermissionGranted(PluginCall call) {
        Log.d("Plotline", "Plotline setIsPushPermissionGranted Called");
        boolean isPushPermissionGranted = call.getBoolean("granted");
        Log.d("Plotline", "Grant Status: " + isPushPermissionGranted);
        PlotlinePush.setPushPermissionGranted(getContext(), isPushPermissionGranted);
        call.resolve();
    }

    @PluginMethod
    public void setPushPermissionCount(PluginCall call) {
        Log.d("Plotline", "Plotline setPushPermissionCount Called");
        int permissionCount = call.getInt("count");
        Log.d("Plotline", "Count: " + permissionCount);
        PlotlinePush.setPushPermissionCount(getContext(), permissionCount);
        call.resolve();
    }

    // Called by MessagingService. Passing true asks Capacitor to keep the event until a listener
    // consumes it.
    public void notifyPushNotificationReceived(@NonNull RemoteMessage remoteMessage) {
        JSObject data = getJSNotification(remoteMessage);
        notifyListeners("pushNotificationReceived", data, true);
    }

    // Static so that it can run before the JavaScript side is ready. If no instance exists or
    // listeners are not ready, the payload is saved for a later retry, not emitted.
    public static void notifyPushNotificationClicked(JSONObject JSONData) {
        Log.d("Plotline", "JSONData" + JSONData.toString());
        JSObject data = convertJSONObjectToJSObject(JSONData);
        PlotlinePlugin pluginInstance = getPlotlinePluginInstance();
        if (pluginInstance != null && isListenerReady) {
            pluginInstance.notifyListeners("pushNotificationActionPerformed", data, true);
            savedClickdata = null;
        } else {
            Log.d("Plotline", "PlotlinePlugin not ready");
            savedClickdata = JSONData;
        }
    }

    // Builds an object with "id", a "data" object holding the message's string pairs, and, when a
    // notification part exists, "title", "body" and "click_action". "link" is added only when the
    // link is non-null.
    public JSObject getJSNotification(@NonNull RemoteMessage remoteMessage) {
        JSObject remoteMessageData = new JSObject();
        JSObject dataObject = new JSObject();
        remoteMessageData.put("id", remoteMessage.getMessageId());

        // convert data to JSObject
        for (String key : remoteMessage.getData().keySet()) {
            dataObject.put(key, remoteMessage.getData().get(key));
        }
        remoteMessageData.put("data", dataObject);

        // convert notification message fields to JSObject if a notification was received
        RemoteMessage.Notification n = remoteMessage.getNotification();
        if (n != null) {
            String title = n.getTitle();
            String body = n.getBody();
            remoteMessageData.put("title", title);
            remoteMessageData.put("body", body);
            remoteMessageData.put("click_action", n.getClickAction());
            Uri link = n.getLink();
            if (link != null) {
                remoteMessageData.put("link", link.toString());
            }
        }
        return remoteMessageData;
    }


    // The token is stored with Plotline first and then emitted to JavaScript as a "registration"
    // event in the form {value: token}.
    public void sendToken(String token) {
        Log.d("Plotline", "Plotline setFcmToken Called");
        JSObject data = new JSObject();
        data.put("value", token);
        Log.d("Plotline", "Token received");
        PlotlinePush.setFcmToken(getContext(), token);
        notifyListeners(EVENT_TOKEN_CHANGE, data, true);
    }

    public void sendError(String error) {
        JSObject data = new JSObject();
        data.put("error", error);
        notifyListeners(EVENT_TOKEN_ERROR, data, true);
    }

    // Called on a token refresh. If no plugin instance is reachable, the token reaches neither
    // Plotline nor JavaScript until register fetches it again.
    public static void onNewToken(String s) {
        PlotlinePlugin pluginInstance = PlotlinePlugin.getPlotlinePluginInstance();
        if (pluginInstance != null) {
            pluginInstance.sendToken(s);
        }
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        // Reports the state after the prompt in the same shape that checkPermissions returns.
        checkPermissions(call);
    }

    // Makes a shallow copy in which nested values are inserted as they are. If reading a key
    // throws, the stack trace is printed and the keys copied so far are returned.
    public static JSObject convertJSONObjectToJSObject(JSONObject jsonObject) {
        JSObject jsObject = new JSObject();
        try {
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                jsObject.put(key, jsonObject.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsObject;
    }
}
