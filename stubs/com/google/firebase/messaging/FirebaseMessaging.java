// Stand-in for Firebase Messaging's FirebaseMessaging: the app's FCM token, made on the device once and
// kept in the app's preferences. Without a network connection getToken fails with
// SERVICE_NOT_AVAILABLE, as FCM's does.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Application application;

    private FirebaseMessaging(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                // FCM takes the application from its start-up provider; the stand-in asks the process.
                instance = new FirebaseMessaging((Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        preferences().edit().putBoolean("auto_init", enable).apply();
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        NetworkInfo network = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
            return source.getTask();
        }
        String token = preferences().getString("token", null);
        if (token == null) {
            // The token is a random UUID made here; FCM's own tokens come from the FCM servers.
            token = UUID.randomUUID().toString();
            preferences().edit().putString("token", token).apply();
        }
        source.setResult(token);
        return source.getTask();
    }

    private SharedPreferences preferences() {
        return application.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
