package com.talvarex.operatorapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.daltatra.PlotlinePlugin.PlotlinePlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.talvarex.apistub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Plotline;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=AppLauncher` (the name is
 * outside surefire's test patterns, so the normal test run leaves it out). The application and the
 * launcher activity come from the manifest, the SDK talks to the API stand-in on loopback, and the
 * web layer's first call, initPlotlineAnonymous, is made with the key -DapiKey (default "default").
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        // Set before the activity is built, so the SDK's first request already goes to loopback.
        Plotline.getInstance().setEndpoint(server.url());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The main activity is read from the manifest's launch intent rather than named here.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(main, launch).setup().get();

        JSObject options = new JSObject().put("apiKey", System.getProperty("apiKey", "default"));
        activity.getBridge().callPluginMethod("PlotlinePlugin", "initPlotlineAnonymous", options, (data, error) -> { });
        // Polls up to 100 rounds of 100 ms, about 10 s. With no assert, the report below prints
        // even if init never finished.
        for (int i = 0; i < 100 && !Plotline.getInstance().getInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        System.out.println("API stand-in:  " + server.url());
        System.out.println("application:   " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity:      " + activity.getClass().getName());
        System.out.println("plugin loaded: " + PlotlinePlugin.getPlotlinePluginInstance());
        System.out.println("SDK ready:     " + Plotline.getInstance().getInitialized() + ", resumed activity " + Plotline.getInstance().getResumedActivity());
        // An init count of 0 means the web layer's call never reached the API.
        System.out.println("API calls:     init " + server.received("init").size() + ", sendPushPermission " + server.received("sendPushPermission").size());
        server.stop();
    }
}
