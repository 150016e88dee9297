/*
 * Builds and posts Android notifications from push payloads, and keeps the push-permission state,
 * counters and tokens that the backend is told about. An incoming string map is parsed into a
 * NotificationPayload and deduplicated by its id. It is then turned into a NotificationCompat
 * builder with a tap intent and a channel, and posted only after two optional images have loaded
 * asynchronously, in the order large icon, then big picture, then notify and track. The small-icon
 * config, received ids, permission flag and request count live in PlotlineStorage. Listeners and
 * the single shared instance are held in static state.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Models.NotificationPayload;
import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Network.ApiRequests;

/**
 * Most methods are static, but listeners and some helpers go through the lazily created shared
 * instance, so all callers see the same listeners.
 */
public class PlotlinePush {
    /**
     * Created on the first getInstance call and public, so any code that assigns it replaces the
     * instance whose listeners are used.
     */
    public static PlotlinePush instance = null;
    public PlotlinePushPermissionListener permissionListener = null;
    public PlotlineNotificationListener notificationClickListener;

    /**
     * Entry point for a received message; the notification is posted later from Glide callbacks,
     * not before this method returns.
     */
    public static void showNotification(Context context, Map<String, String> message) {
        JSONObject payload = PlotlineUtils.mapToJson(message);
        NotificationPayload np = new NotificationPayload(payload);

        // Skip notifications that have already been received
        List<String> receivedIds = PlotlineStorage.getReceivedNotificationIds(context);
        // A payload whose id is already in the stored list is dropped, so a message delivered
        // twice shows only once.
        if (!receivedIds.isEmpty() && receivedIds.contains(np.notificationId)) return;
        // The id is stored before the config check below, so a later copy of this id is skipped
        // even if this one returns without showing.
        PlotlineStorage.addReceivedNotificationId(context, np.notificationId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // The config comes from the small-icon id saved by setPlotlineNotificationMetaData;
            // stored 0 (the default) yields null here.
            PlotlineNotificationConfig config = getInstance().getNotificationConfig(context);
            if (config == null) {
                Log.e("Plotline", "Push Notification Meta Data not set. Push will not be shown unless you set this");
                return;
            }

            // BigTextStyle is set first so text-only pushes expand; loadBigPictureAndNotify
            // replaces it with BigPictureStyle when a picture loads. Color.parseColor throws on a
            // bad or missing colour string, which the catch below swallows, so the push is not
            // shown.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, np.channelId)
                    .setContentTitle(np.title)
                    .setContentText(np.message)
                    .setSubText(np.subtitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(np.summary))
                    .setSmallIcon(config.smallIcon)
                    .setColor(Color.parseColor(np.smallIconBackgroundColour))
                    .setPriority(parsePriority(np.androidNotificationPriority))
                    .setAutoCancel(true);

            attachContentIntent(context, notificationBuilder, np);

            createChannel(context, np);

            loadLargeIconAndNotify(context, notificationBuilder, np, notificationManager);
        } catch (Exception e) {
            DebugHelper.log("Error scheduling notification: " + e.toString());
        }
    }

    /**
     * Huawei payloads arrive as one JSON string, so they are flattened to the same map form and
     * sent down the shared path.
     */
    public static void showHuaweiNotification(Context context, String payloadJson) {
        Map<String, String> payload = PlotlineUtils.parseStringMap(payloadJson);
        PlotlinePush.showNotification(context, payload);
    }

    /**
     * Matches case-insensitively, for example "high" becomes PRIORITY_HIGH. Null or any other
     * word, such as "urgent", falls back to PRIORITY_DEFAULT. On Android 8 and later the channel's
     * importance takes over from this value.
     */
    public static int parsePriority(String priority) {
        if (priority == null) return NotificationCompat.PRIORITY_DEFAULT;

        switch (priority.toUpperCase()) {
            case "LOW":
                return NotificationCompat.PRIORITY_LOW;
            case "MIN":
                return NotificationCompat.PRIORITY_MIN;
            case "HIGH":
                return NotificationCompat.PRIORITY_HIGH;
            case "MAX":
                return NotificationCompat.PRIORITY_MAX;
            default:
                return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    /**
     * The tap opens PlotlinePushActivity, which receives the payload as a Bundle under the key
     * "bundle"; notifyNotificationClicked later reads customData back from such a bundle.
     */
    public static void attachContentIntent(Context context, NotificationCompat.Builder notificationBuilder, NotificationPayload payload) {
        Intent intent = new Intent(context, PlotlinePushActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an instance already on top receives the new intent
        // instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bundle", toBundle(payload));

        int intentMutabilityFlags = 0;
        // Android 12 and later require an explicit mutability flag on PendingIntents, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentMutabilityFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        // A fresh random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // does not overwrite the extras of another notification still on screen.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                generateNotificationId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | intentMutabilityFlags
        );
        notificationBuilder.setContentIntent(contentIntent);
    }

    /**
     * Channels exist only from Android 8 (API 26), so older versions return at once and rely on
     * the builder's priority.
     */
    public static void createChannel(Context context, NotificationPayload np) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Under Android's channel rules, creating a channel whose id already exists updates its
        // name and description but leaves the user's importance setting alone.
        NotificationChannel notificationChannel = new NotificationChannel(np.channelId, np.channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(np.channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setShowBadge(true);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * An empty iconImage skips straight to the big-picture step. Otherwise the large icon is set
     * only if the load succeeds, and the chain goes on either way.
     */
    public static void loadLargeIconAndNotify(Context context, NotificationCompat.Builder notificationBuilder, NotificationPayload np, NotificationManager notificationManager) {
        if (!np.iconImage.isEmpty()) {
            Glide.with(context).asBitmap().load(np.iconImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    notificationBuilder.setLargeIcon(resource);
                    dispatchWithImage(context, notificationBuilder, np, notificationManager);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A failed icon load still continues, so the push is shown without a large
                    // icon rather than lost.
                    dispatchWithImage(context, notificationBuilder, np, notificationManager);
                }
            });
        } else {
            loadBigPictureAndNotify(context, notificationBuilder, np, notificationManager);
        }
    }

    /**
     * Sends the chain on to the big-picture step whether or not the large icon loaded.
     */
    public static void dispatchWithImage(Context context, NotificationCompat.Builder notificationBuilder, NotificationPayload np, NotificationManager notificationManager) {
        loadBigPictureAndNotify(context, notificationBuilder, np, notificationManager);
    }

    /**
     * Final image step: with an empty image the notification is posted at once; otherwise it is
     * posted from the load callback, with or without the picture.
     */
    public static void loadBigPictureAndNotify(Context context, NotificationCompat.Builder notificationBuilder, NotificationPayload np, NotificationManager notificationManager) {
        if (!np.image.isEmpty()) {
            Glide.with(context).asBitmap().load(np.image).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(resource)
                            .setSummaryText(np.summary);
                    notificationBuilder.setStyle(bigPictureStyle);

                    notifyOn(getInstance(), context, notificationBuilder, np, notificationManager);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    notifyOn(getInstance(), context, notificationBuilder, np, notificationManager);
                }
            });
        } else {
            // Both branches end in showAndRecord on the shared instance.
            getInstance().showAndRecord(context, notificationBuilder, np, notificationManager);
        }
    }

    public static void notifyOn(PlotlinePush instance, Context context, NotificationCompat.Builder notificationBuilder, NotificationPayload np, NotificationManager notificationManager) {
        instance.showAndRecord(context, notificationBuilder, np, notificationManager);
    }

    /**
     * The keys here are the names the receiving activity reads back. customData is carried as a
     * JSON string because a Bundle cannot hold a JSONObject.
     */
    public static Bundle toBundle(NotificationPayload np) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlotline", np.isPlotline);
        bundle.putString("notificationId", np.notificationId);
        bundle.putString("campaignId", np.campaignId);
        bundle.putString("title", np.title);
        bundle.putString("message", np.message);
        bundle.putString("subtitle", np.subtitle);
        bundle.putString("summary", np.summary);
        bundle.putString("channelId", np.channelId);
        bundle.putString("channelName", np.channelName);
        bundle.putString("channelDescription", np.channelDescription);
        bundle.putString("image", np.image);
        bundle.putString("iconImage", np.iconImage);
        bundle.putString("smallIconBackgroundColour", np.smallIconBackgroundColour);
        bundle.putString("deepLink", np.deepLink);
        bundle.putString("androidNotificationPriority", np.androidNotificationPriority);
        bundle.putString("customData", np.customData.toString());
        return bundle;
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static PlotlinePush getInstance() {
        if (instance == null) instance = new PlotlinePush();
        return instance;
    }

    /**
     * Permission is requested through PlotlinePushActivity rather than in place, signalled by
     * requestPermission=true inside the "bundle" extra.
     */
    public static void requestPushPermission(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, PlotlinePushActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("requestPermission", true);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
        // Zero enter and exit animations keep the helper activity's launch from showing as a
        // screen transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Opens the system notification settings screen for this app; before Android 8 the package and
     * uid are passed as plain string-keyed extras.
     */
    public static void redirectToSettings(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        activity.startActivity(intent);
    }

    /**
     * Reports only changes. The stored value defaults to "", which parses as false, so a first
     * call with false writes and sends nothing, while a first call with true stores "true",
     * identifies and calls the API.
     */
    public static void setPushPermissionGranted(Context context, boolean pushPermissionGranted) {
        try {
            boolean isPushPermissionGranted = Boolean.parseBoolean(PlotlineStorage.getString(context, "isPushPermissionGranted", ""));
            if (isPushPermissionGranted != pushPermissionGranted) {
                PlotlineStorage.putString(context, "isPushPermissionGranted", String.valueOf(pushPermissionGranted));
                JSONObject pushPermissionObject = new JSONObject();
                pushPermissionObject.put("isPushPermissionGranted", pushPermissionGranted);
                Plotline.identify(pushPermissionObject);
                ApiRequests.sendPushPermission(pushPermissionGranted);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The count is kept as a string; a missing value reads as "0", so the result is 0.
     */
    public static int getPlotlinePushPermissionCount(Context context) {
        String count = PlotlineStorage.getString(context, "pushPermissionCount", "0");
        return Integer.parseInt(count);
    }

    /**
     * The new count is sent through identify before it is stored, so if identify throws, the
     * stored value stays unchanged.
     */
    public static void setPushPermissionCount(Context context, int count) {
        try {
            JSONObject pushPermissionObject = new JSONObject();
            pushPermissionObject.put("pushPermissionCount", count);
            Plotline.identify(pushPermissionObject);

            PlotlineStorage.putString(context, "pushPermissionCount", String.valueOf(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read, add one, report, then store: for example a stored "2" reports 3 and then saves "3".
     */
    public static void incrementPushPermissionCount(Context context) {
        try {
            int count = Integer.parseInt(PlotlineStorage.getString(context, "pushPermissionCount", "0"));
            JSONObject pushPermissionObject = new JSONObject();
            pushPermissionObject.put("pushPermissionCount", count + 1);
            Plotline.identify(pushPermissionObject);

            PlotlineStorage.putString(context, "pushPermissionCount", String.valueOf(count + 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any push can show, because showNotification drops every message while the
     * stored icon id is 0. It also syncs the current permission state.
     */
    public static void setPlotlineNotificationMetaData(Context context, PlotlineNotificationConfig config) {
        PlotlineStorage.putString(context, "notificationSmallIcon", String.valueOf(config.smallIcon));

        checkPushNotificationPermission(context);
    }

    /**
     * Reads whether the system allows this app's notifications and passes that on to
     * setPushPermissionGranted, which reports only a change.
     */
    public static void checkPushNotificationPermission(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        boolean isNotificationEnabled = notificationManager.areNotificationsEnabled();
        PlotlinePush.setPushPermissionGranted(context, isNotificationEnabled);
    }

    public static void setPlotlinePushPermissionListener(PlotlinePushPermissionListener listener) {
        getInstance().permissionListener = listener;
    }

    public PlotlinePushPermissionListener getPlotlinePushPermissionListener() {
        return getInstance().permissionListener;
    }

    /**
     * The FCM token is also given to the identity manager; Huawei tokens only go through
     * setPushToken.
     */
    public static void setFcmToken(Context context, String token) {
        Plotline.getInstance().getIdentityManager().setFcmToken(token);
        getInstance().setPushToken(context, token, "fcm");
    }

    /**
     * Each token registration also re-checks permission, since the user may have changed it since
     * the last launch.
     */
    public void setPushToken(Context context, String token, String providerName) {
        ApiRequests.registerPushToken(context, token, providerName);
        checkPushNotificationPermission(context);
    }

    public static void setHuaweiToken(Context context, String token) {
        getInstance().setPushToken(context, token, "huawei");
    }

    public static void setPlotlineNotificationClickListener(PlotlineNotificationListener listener) {
        getInstance().notificationClickListener = listener;
    }

    /**
     * customData is stored in the bundle as a JSON string by toBundle, so it is parsed back here
     * before the listener is called. With no listener set, the parsed data is discarded.
     */
    public void notifyNotificationClicked(Bundle bundle) {
        try {
            JSONObject customData = new JSONObject(bundle.getString("customData"));
            if (notificationClickListener != null) {
                notificationClickListener.onNotificationClickedPayloadReceived(customData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hashing a random UUID's string gives an int that can be negative and can, rarely, repeat. It
     * is used both as a request code and as the notification id, so a new push never replaces an
     * earlier one.
     */
    public static int generateNotificationId() {
        return UUID.randomUUID().toString().hashCode();
    }

    /**
     * Returns null when no icon id has been saved, so callers must treat null as not configured.
     */
    public final PlotlineNotificationConfig getNotificationConfig(Context context) {
        String pushMetaData = PlotlineStorage.getString(context, "notificationSmallIcon", "0");
        int smallIcon = Integer.parseInt(pushMetaData);
        return smallIcon == 0 ? null : new PlotlineNotificationConfig(smallIcon);
    }

    /**
     * The posted id is random, so tracking uses the payload's notificationId and campaignId
     * instead.
     */
    public final void showAndRecord(Context context, NotificationCompat.Builder notificationBuilder, final NotificationPayload np, NotificationManager notificationManager) {
        notificationManager.notify(generateNotificationId(), notificationBuilder.build());

        getInstance().trackPushEvent(np.notificationId, np.campaignId, context);
    }

    public final void trackPushEvent(String notificationId, String campaignId, Context context) {
        // Records a "show" event; it is sent only after notify has been called, so dropped or
        // duplicate payloads are not tracked.
        ApiRequests.trackPushNotification(context, notificationId, campaignId, "show");
    }

    /**
     * Parses the map the same way showNotification does but only reads the flag, without storing
     * an id or posting anything.
     */
    public static boolean isPushPlotline(Map<String, String> message) {
        JSONObject payload = PlotlineUtils.mapToJson(message);
        NotificationPayload np = new NotificationPayload(payload);
        return np.isPlotline;
    }
}
