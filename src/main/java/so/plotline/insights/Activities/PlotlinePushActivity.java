package so.plotline.insights.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.PlotlinePush;

/**
 * Invisible activity behind a notification tap (extra "bundle" from PlotlinePush.toBundle) and
 * behind PlotlinePush.requestPushPermission (bundle with "requestPermission" true). It finishes as
 * soon as its work is done.
 */
public class PlotlinePushActivity extends Activity {
    /**
     * Only permission results carrying this code are handled in onRequestPermissionsResult.
     */
    private static final int PUSH_PERMISSION_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    // The notification's intent is CLEAR_TOP|SINGLE_TOP, so a tap can arrive here instead.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the latest tap, not the one that created the
        // activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Every intent that starts this activity must carry the "bundle" extra; both paths read it
        // without a null check.
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle.getBoolean("requestPermission", false)) {
            requestPushPermission();
        } else {
            openNotification(bundle);
        }
    }

    private void openNotification(Bundle bundle) {
        // The click is tracked and reported before any navigation, so it counts whatever the
        // target does.
        ApiRequests.trackPushNotification(this, bundle.getString("notificationId"), bundle.getString("campaignId"), "click");
        PlotlinePush.getInstance().notifyNotificationClicked(bundle);

        // The deep link opens if something handles it; otherwise, or without one, the app opens.
        String deepLink = bundle.getString("deepLink", "");
        try {
            if (deepLink.isEmpty()) {
                openApp();
            } else {
                // NEW_TASK starts the target outside this activity's task, which is finished right
                // after.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (ActivityNotFoundException e) {
            openApp();
        }
        // Reached on every path, including the fallback to openApp.
        close();
    }

    private void openApp() {
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Below Android 13, or when already granted, there is nothing to ask: the current state is
    // reported. Otherwise the request is counted and the system dialog is shown.
    private void requestPushPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Counted only when the system dialog is actually requested, not when the state is
            // just reported.
            PlotlinePush.incrementPushPermissionCount(this);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST_CODE);
        } else {
            // Without a runtime permission, the app-level notification switch is the answer.
            reportPermission(NotificationManagerCompat.from(this).areNotificationsEnabled());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PUSH_PERMISSION_REQUEST_CODE) return;
        // An empty grantResults means the request was interrupted, and it counts as denied.
        reportPermission(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void reportPermission(boolean granted) {
        // The stored state is written before the listener is told, so a listener that reads it
        // sees the new value.
        PlotlinePush.setPushPermissionGranted(this, granted);
        PlotlinePushPermissionListener listener = PlotlinePush.getInstance().getPlotlinePushPermissionListener();
        if (listener != null) {
            listener.onPushPermissionResult(granted);
        }
        // Both branches end here. On the dialog path the activity stays until the result arrives.
        close();
    }

    private void close() {
        finish();
        // No exit animation, so the invisible activity leaves without a visible transition.
        overridePendingTransition(0, 0);
    }
}
