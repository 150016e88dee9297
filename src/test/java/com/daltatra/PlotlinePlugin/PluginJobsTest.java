/*
 * Runs the plugin end to end under Robolectric. Before each test it resets the SDK and plugin
 * statics and points the SDK at a local API server. Tests launch MainActivity, call plugin methods
 * through the Capacitor bridge, and deliver FCM intents to MessagingService. Assertions check what
 * the web layer got through call results and listeners, the request bodies and headers the server
 * recorded per endpoint, values in PlotlineStorage, and posted notifications. Background work is
 * awaited by draining the main looper and sleeping in turn until a condition holds.
 */
package com.daltatra.PlotlinePlugin;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.talvarex.apistub.ApiServer;
import com.talvarex.operatorapp.MainActivity;
import com.talvarex.operatorapp.MyApplication;
import com.talvarex.operatorapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.ViewFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs A1-A8 as the system and the web layer drive them: the app from its manifest, the
 * plugin's methods through the Capacitor stand-in's bridge, pushes and tokens as FCM intents to the
 * MessagingService, against the API stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private ApiServer server;
    private Application app;
    private MainActivity activity;
    /**
     * Null until startApp; every call and listen goes through it to PlotlinePlugin.
     */
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // The SDK and the plugin keep their state in statics; each test starts a fresh process.
        Plotline.instance = null;
        ViewFinder.instance = null;
        PlotlinePlugin.staticBridge = null;
        PlotlinePlugin.savedClickdata = null;
        PlotlinePlugin.isListenerReady = false;
        // PlotlinePush is reached through getInstance rather than reset, so its permission
        // listener is cleared by hand.
        PlotlinePush.getInstance().permissionListener = null;
        server = ApiServer.start();
        // Must follow the instance reset so the endpoint is set on the fresh Plotline instance the
        // test will use.
        Plotline.getInstance().setEndpoint(server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Logout runs only for an initialised instance; the server is stopped either way.
        if (Plotline.getInstance().getInitialized()) Plotline.logout(app);
        server.stop();
    }

    private void startApp() {
        // setup() runs the lifecycle through resume, so the bridge has loaded its plugins and the
        // activity is resumed before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    // The web layer's call: what it resolves, or the error it rejects with.
    private Object[] call(String method, JSObject options) {
        // result[0] gets the resolved data and result[1] the error; both stay null if the method
        // has not settled when the looper drains.
        Object[] result = new Object[2];
        bridge.callPluginMethod("PlotlinePlugin", method, options, (data, error) -> {
            result[0] = data;
            result[1] = error;
        });
        // Lets the plugin's posts to the main thread run before the result is read; work on other
        // threads is not awaited here.
        idle();
        return result;
    }

    private List<JSONObject> listen(String eventName) {
        List<JSONObject> events = new ArrayList<>();
        // The callback fires on every event, so the list keeps growing and its size counts
        // deliveries.
        bridge.callPluginMethod("PlotlinePlugin", "addListener", new JSObject().put("eventName", eventName), (data, error) -> events.add(data));
        return events;
    }

    private void initApp() {
        call("initPlotlineAnonymous", new JSObject().put("apiKey", "push"));
        // Both must hold; with the empty default, an unset appVersion keeps the wait going.
        waitFor(() -> Plotline.getInstance().getInitialized() && !PlotlineStorage.getString(app, "appVersion", "").isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of 50 ms, about ten seconds, draining the looper each round so
        // callbacks posted from background work can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more so a timeout fails here instead of at a later assertion.
        assertTrue(condition.getAsBoolean());
    }

    private List<JSONObject> bodies(String call, int count) {
        // count only sets how many to wait for; every recorded body is returned, so the list can
        // be longer.
        waitFor(() -> server.received(call).size() >= count);
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject request : server.received(call)) bodies.add(request.optJSONObject("body"));
        return bodies;
    }

    private Intent push(String notificationId, String deepLink) {
        // customData is the JSON payload the web layer later receives on tap; a3 and a8 read
        // shiftId and screen from it.
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", "m-" + notificationId)
                .putExtra("from", "sender")
                .putExtra("isPlotline", "true")
                .putExtra("notificationId", notificationId)
                .putExtra("campaignId", "c1")
                .putExtra("title", "Shift starts")
                .putExtra("message", "Your shift starts in 10 minutes")
                .putExtra("channelId", "shifts")
                .putExtra("channelName", "Shifts")
                .putExtra("smallIconBackgroundColour", "#3366FF")
                .putExtra("deepLink", deepLink)
                .putExtra("customData", "{\"screen\":\"shift\",\"shiftId\":\"42\"}");
    }

    private void deliver(Intent fcmIntent) {
        // Each delivery creates a new service instance; the idle runs work it posted to the main
        // thread.
        Robolectric.buildService(MessagingService.class, fcmIntent).create().startCommand(0, 1);
        idle();
    }

    private List<Notification> notifications() {
        // Includes notifications from every earlier delivery in the same test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // The user taps the notification: its content intent starts PlotlinePushActivity.
    private ActivityController<PlotlinePushActivity> tap(Notification notification) throws Exception {
        // Under Robolectric, sending the PendingIntent only records the start; the activity is
        // then built from that recorded intent.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlotlinePushActivity.class.getName(), started.getComponent().getClassName());
        // Running the lifecycle lets the activity handle the click; the idle then flushes what it
        // posted.
        ActivityController<PlotlinePushActivity> controller = Robolectric.buildActivity(PlotlinePushActivity.class, started).setup();
        idle();
        return controller;
    }

    @Test
    public void a1AppStartLoadsPluginAndRegistersWithSdk() {
        // Checked before startApp, so the application created from the manifest has already
        // registered the click listener.
        assertTrue(app instanceof MyApplication);
        assertNotNull(PlotlinePush.getInstance().notificationClickListener);
        startApp();
        assertSame(bridge.getPlugin("PlotlinePlugin").getInstance(), PlotlinePlugin.getPlotlinePluginInstance());
        assertSame(activity, Plotline.getInstance().getResumedActivity());
        assertEquals(R.drawable.ic_push_icon, PlotlinePush.getInstance().getNotificationConfig(app).smallIcon);
        // A permission report goes out on app start alone, with no init call in this test.
        assertTrue(bodies("sendPushPermission", 1).get(0).optBoolean("granted"));
    }

    @Test
    public void a2InitFromWebLayerFetchesConfigAndEmptyKeyResolvesWithoutInit() {
        startApp();
        // An empty key resolves the call but leaves the SDK uninitialised and sends no init
        // request.
        Object[] empty = call("initPlotlineAnonymous", new JSObject().put("apiKey", ""));
        assertNotNull(empty[0]);
        assertFalse(Plotline.getInstance().getInitialized());

        Object[] result = call("initPlotline", new JSObject().put("userId", "operator-7").put("apiKey", "default"));
        assertNotNull(result[0]);
        waitFor(() -> Plotline.getInstance().getInitialized());
        // Exactly one, so the empty-key call above sent none.
        assertEquals(1, server.received("init").size());
        JSONObject headers = server.received("init").get(0).optJSONObject("headers");
        // The server records request headers as JSON, so the key and the user id are read back
        // from it.
        assertEquals("default", headers.optString("api-key"));
        assertEquals("operator-7", headers.optString("ref-id"));
    }

    @Test
    public void a3SetListenersReadyDeliversSavedClick() throws Exception {
        startApp();
        // The push and the tap come before any listener exists, so the click payload is held in
        // savedClickdata.
        deliver(push("n1", ""));
        waitFor(() -> notifications().size() == 1);
        tap(notifications().get(0));
        // Adding the listener alone does not deliver the saved click; setListenersReady does, and
        // then clears the saved data.
        List<JSONObject> clicks = listen("pushNotificationActionPerformed");
        assertTrue(clicks.isEmpty());
        assertNotNull(PlotlinePlugin.savedClickdata);

        call("setListenersReady", new JSObject());
        assertEquals(1, clicks.size());
        assertEquals("42", clicks.get(0).optString("shiftId"));
        assertNull(PlotlinePlugin.savedClickdata);
    }

    @Test
    public void a4PermissionsForReceiveReachTheCallback() {
        startApp();
        assertEquals("prompt", ((JSONObject) call("checkPermissions", new JSObject())[0]).optString("receive"));

        Object[] result = call("requestPermissions", new JSObject());
        // requestPermissions has not resolved yet; the bridge callback fills the same array once
        // the activity gets the permission result.
        assertNull(result[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Granted in the shadow first so the plugin's recheck after the result reads granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", ((JSONObject) result[0]).optString("receive"));
    }

    @Test
    public void a5RegisterSendsTokenAndUnregisterClearsIt() {
        startApp();
        initApp();
        List<JSONObject> tokens = listen("registration");
        call("register", new JSObject());
        assertEquals(1, tokens.size());
        String token = tokens.get(0).optString("value");
        assertEquals(token, bodies("registerPushToken", 1).get(0).optString("token"));
        // The token reaches storage asynchronously, so the test waits for it instead of asserting
        // at once.
        waitFor(() -> token.equals(PlotlineStorage.getString(app, "fcmToken", "")));

        call("unregister", new JSObject());
        // unregister sends a second registerPushToken with an empty token.
        assertEquals("", bodies("registerPushToken", 2).get(1).optString("token"));

        List<JSONObject> errors = listen("registrationError");
        // With no active network, register fails with SERVICE_NOT_AVAILABLE on registrationError,
        // and the registration list keeps its single token.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("register", new JSObject());
        assertEquals("SERVICE_NOT_AVAILABLE", errors.get(0).optString("error"));
        assertEquals(1, tokens.size());
    }

    @Test
    public void a6PushPermissionValuesStoredAndSentAndMissingValueFails() {
        startApp();
        initApp();
        call("setPushPermissionGranted", new JSObject().put("granted", Boolean.FALSE));
        call("setPushPermissionCount", new JSObject().put("count", Integer.valueOf(3)));
        // Stored as strings: Boolean false becomes "false" and count 3 becomes "3".
        assertEquals("false", PlotlineStorage.getString(app, "isPushPermissionGranted", ""));
        assertEquals("3", PlotlineStorage.getString(app, "pushPermissionCount", ""));
        // Index 1, because app start sent the first permission report.
        assertFalse(bodies("sendPushPermission", 2).get(1).optBoolean("granted", true));
        // The config names neither attribute, so both names are sent as new attributes.
        waitFor(() -> server.received("sendUserAttributes").toString().contains("pushPermissionCount"));
        assertTrue(server.received("sendUserAttributes").toString().contains("isPushPermissionGranted"));

        // A missing option rejects the call with an error naming NullPointerException, and the
        // stored count keeps its earlier value.
        Object[] missing = call("setPushPermissionGranted", new JSObject());
        assertTrue(String.valueOf(missing[1]).contains("NullPointerException"));
        assertTrue(String.valueOf(call("setPushPermissionCount", new JSObject())[1]).contains("NullPointerException"));
        assertEquals("3", PlotlineStorage.getString(app, "pushPermissionCount", ""));
    }

    @Test
    public void a7PushShowsOneNotificationReachesWebLayerAndTokenIsForwarded() {
        startApp();
        initApp();
        List<JSONObject> received = listen("pushNotificationReceived");
        deliver(push("n1", ""));
        // The same notificationId delivered twice posts one notification, but the received
        // listener gets both deliveries.
        deliver(push("n1", ""));
        waitFor(() -> notifications().size() == 1);
        assertEquals("Shift starts", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("shifts", notifications().get(0).getChannelId());
        JSONObject shown = bodies("trackPushNotification", 1).get(0);
        assertEquals("show", shown.optString("actionType"));
        assertEquals("n1", shown.optString("notificationId"));
        assertEquals(2, received.size());
        assertEquals("m-n1", received.get(0).optString("id"));
        assertEquals("c1", received.get(0).optJSONObject("data").optString("campaignId"));

        // Without isPlotline and with non-JSON customData, nothing is posted and no listener is
        // called.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.message_id", "x").putExtra("customData", "not json"));
        assertEquals(1, notifications().size());
        assertEquals(2, received.size());

        List<JSONObject> tokens = listen("registration");
        // A NEW_TOKEN intent reaches both the registration listener and the server without any
        // register call.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh-token"));
        assertEquals("fresh-token", tokens.get(0).optString("value"));
        assertEquals("fresh-token", bodies("registerPushToken", 1).get(0).optString("token"));
    }

    @Test
    public void a8TapReportsClickHandsPayloadToPluginAndOpensDeepLink() throws Exception {
        startApp();
        initApp();
        // Listeners are marked ready first, so the click goes straight to the listener instead of
        // savedClickdata.
        call("setListenersReady", new JSObject());
        List<JSONObject> clicks = listen("pushNotificationActionPerformed");
        deliver(push("n2", "talvarex://shift/42"));
        waitFor(() -> notifications().size() == 1);
        ActivityController<PlotlinePushActivity> tapped = tap(notifications().get(0));

        assertEquals("shift", clicks.get(0).optString("screen"));
        // The deep link is started as an ACTION_VIEW intent after the tap, and the push activity
        // finishes itself.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("talvarex://shift/42", opened.getDataString());
        assertTrue(tapped.get().isFinishing());
        // The click report goes out asynchronously and is found by its "click" text.
        waitFor(() -> server.received("trackPushNotification").toString().contains("\"click\""));
    }

    // Rules the jobs rest on.

    @Test
    public void tapOpensAppWithoutDeepLinkOrWhenNothingHandlesIt() throws Exception {
        startApp();
        deliver(push("n3", ""));
        deliver(push("n4", "unknown-scheme://shift/42"));
        waitFor(() -> notifications().size() == 2);
        // With checkActivities(true), starting an intent nothing resolves fails, so the unknown
        // scheme falls back the same way an empty link does.
        shadowOf(app).checkActivities(true);
        for (Notification notification : notifications()) {
            tap(notification);
            // After each tap, whether the link is empty or unresolved, the next started activity
            // is MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void permissionRequestIsCountedAskedAndReportedOnlyWhenNotGranted() {
        startApp();
        List<Boolean> answers = new ArrayList<>();
        // answers records each value the permission listener reports, in order.
        PlotlinePush.setPlotlinePushPermissionListener(answers::add);
        PlotlinePush.requestPushPermission(activity);
        PlotlinePushActivity asking = Robolectric.buildActivity(PlotlinePushActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The count rises only when the system is actually asked.
        assertEquals("1", PlotlineStorage.getString(app, "pushPermissionCount", ""));
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[false]", answers.toString());
        assertEquals("false", PlotlineStorage.getString(app, "isPushPermissionGranted", ""));
        // The denial is stored and sent; index 1, because app start sent the first report.
        assertFalse(bodies("sendPushPermission", 2).get(1).optBoolean("granted", true));
        assertTrue(asking.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PlotlinePush.requestPushPermission(activity);
        PlotlinePushActivity granted = Robolectric.buildActivity(PlotlinePushActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // When permission is already granted, no system request is made, true is reported, and the
        // count stays at 1.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals("[false, true]", answers.toString());
        assertEquals("1", PlotlineStorage.getString(app, "pushPermissionCount", ""));
        assertTrue(granted.isFinishing());
    }

    @Test
    public void pushBeforeFirstAppStartShowsNothingAndStaysReceived() {
        // Before startApp there is no activity and no init, and nothing is posted.
        deliver(push("n5", ""));
        assertTrue(notifications().isEmpty());
        startApp();
        deliver(push("n5", ""));
        idle();
        // Even after start, the same push without init still posts nothing.
        assertTrue(notifications().isEmpty());
    }
}
