/*
 * When the app process starts, installs a Plotline push click listener that logs each clicked
 * notification and passes its payload to the Plotline plugin.
 */
package com.talvarex.operatorapp;

import android.app.Application;
import android.util.Log;

import com.daltatra.PlotlinePlugin.PlotlinePlugin;

import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.PlotlinePush;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in Application.onCreate so the listener is in place before any activity is created.
        PlotlinePush.setPlotlineNotificationClickListener(new PlotlineNotificationListener() {
            @Override
            public void onNotificationClickedPayloadReceived(JSONObject payload) {
                Log.d("Plotline", "onNotificationClickedPayloadReceived called");
                PlotlinePlugin.notifyPushNotificationClicked(payload);
            }
        });
    }
}
