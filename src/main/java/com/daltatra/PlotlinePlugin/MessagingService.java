/*
 * Handles Firebase Cloud Messaging pushes and token refreshes for the app. Pushes recognised by
 * PlotlinePush are shown as notifications here and passed to the plugin's JavaScript listeners.
 * All other pushes fall through to the default handling. New tokens are forwarded through
 * PlotlinePlugin.onNewToken.
 */
package com.daltatra.PlotlinePlugin;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import so.plotline.insights.PlotlinePush;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d("Plotline", "Push Notification Received");
        if (PlotlinePush.isPushPlotline(remoteMessage.getData())) {
            Log.d("Plotline", "Message data payload: " + remoteMessage.getData().toString());
            PlotlinePush.showNotification(this, remoteMessage.getData());
            PlotlinePlugin pluginInstance = PlotlinePlugin.getPlotlinePluginInstance();
            // The instance is null until a bridge with a web view has been stored, so in that case
            // the received event is dropped and not queued.
            if (pluginInstance != null) {
                pluginInstance.notifyPushNotificationReceived(remoteMessage);
            }
        }
        else {
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        PlotlinePlugin.onNewToken(s);
    }
}
