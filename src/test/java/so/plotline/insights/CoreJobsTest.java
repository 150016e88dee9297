/*
 * Covers the core jobs of the SDK as a host app calls them: init, metric events, identify, the
 * settings calls, logout and the listeners handed to the host. All of them run against an
 * ApiServer started fresh for each test. The static helpers here serve CoreRulesTest as well:
 * initAndWait blocks on the init callback, restart rebuilds Plotline around the same database to
 * imitate a new app start, and until idles the main looper while polling. The helpers sent,
 * request, attributeNames and uploaded read the requests the server recorded, and storedEvents
 * reads the event table the batch uploader drains.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvarex.apistub.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.FlowViews.ModalView.ModalDialog;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Tasks.EventsBatchUploader;

/**
 * The SDK's core jobs as a host app calls them, against the API stand-in: init (S1), metric
 * events, identify and the settings calls (S4), and the listeners handed to the host (S11).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    ApiServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        Plotline.instance = null;
        // Only the Plotline and ViewFinder singletons are cleared; every other static state is
        // left as the previous test left it.
        ViewFinder.instance = null;
    }

    @After
    public void tearDown() {
        Plotline.logout(app);
        server.stop();
    }

    @Test
    public void initFetchesAndAppliesConfigAndReplaysWhatCameBefore() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Storing a version code one below the installed one is what makes init report "Default:
        // App Updated" among the replayed events.
        PlotlineStorage.putString(app, "appVersionCode", String.valueOf(info.versionCode - 1));
        // Both calls happen before init, so the test expects them to be buffered and replayed once
        // init completes.
        Plotline.track("Before Init");
        Plotline.identify(new JSONObject().put("plan", "gold"));
        CountDownLatch initCallback = new CountDownLatch(1);
        // The callback is registered before init, so the latch counts down when this init
        // completes.
        Plotline.getInstance().registerInitCallback(initCallback::countDown);

        Plotline.init(app, "core", "user-1", server.url());

        assertTrue(initCallback.await(10, TimeUnit.SECONDS));
        JSONObject headers = server.await("init", 1).get(0).getJSONObject("headers");
        assertEquals("core", headers.getString("api-key"));
        assertEquals("user-1", headers.getString("ref-id"));
        assertEquals(info.versionName, headers.getString("app-version"));
        assertEquals("android", headers.getString("platform"));
        // sent waits for three sendEvent requests; containsAll leaves their order free.
        assertTrue(sent(server, "sendEvent", "eventName", 3).containsAll(Arrays.asList("Default: App Open", "Default: App Updated", "Before Init")));
        // The attributes from the pre-init identify arrive later as a sendUserAttributes request,
        // so this waits for them.
        until(() -> attributeNames(server).contains("plan"));
    }

    @Test
    public void initFormsKeepTheDeviceAndTakeTheConfigFromTheCache() throws Exception {
        // The two-argument init takes no URL, so the endpoint is set on the instance first.
        Plotline.getInstance().setEndpoint(server.url());
        Plotline.init(app, "core");
        JSONObject anonymous = server.await("sendEvent", 1).get(0).getJSONObject("headers");
        // The anonymous form sends no ref-id header.
        assertFalse(anonymous.has("ref-id"));

        // restart swaps in a new Plotline that keeps the database, much as the app's next start
        // finds it.
        restart();
        Plotline.getInstance().setEndpoint(server.url());
        Plotline.init(app, "core", "user-2");

        JSONObject identified = server.await("sendEvent", 2).get(1).getJSONObject("headers");
        assertEquals("user-2", identified.getString("ref-id"));
        assertEquals(anonymous.getString("device-id"), identified.getString("device-id"));
        // device-id is kept across the restart, and a single init request shows that the second
        // start took its config from the cache.
        assertEquals(1, server.received("init").size());
    }

    @Test
    public void metricEventsAreStoredAndUploadedInBatches() throws Exception {
        initAndWait(server, "core");
        Plotline.track("Checkout", new JSONObject().put("amount", 5));
        Plotline.track("Browse");
        // The first sendEvents request holds Checkout, sent directly; uploaded() later counts only
        // timestamped entries, so this direct send is kept apart from the batch.
        JSONObject direct = server.await("sendEvents", 1).get(0).getJSONObject("body").getJSONArray("eventsData").getJSONObject(0);
        assertEquals("Checkout", direct.getString("eventName"));

        // the app goes to the background
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        // After backgrounding, the batch should hold the default open event and Browse; the store
        // then empties once the batch succeeds.
        until(() -> uploaded(server).containsAll(Arrays.asList("Default: App Open", "Browse")));
        until(() -> storedEvents().isEmpty());

        server.stop();   // a batch that fails to upload is kept
        Plotline.track("Offline");
        until(() -> !storedEvents().isEmpty());
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        // The test waits up to 10 s for an empty task submitted to the uploader's executor after
        // the flush; with the server down, Offline must still be stored afterwards.
        uploader.flushEvents();
        uploader.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals("Offline", storedEvents().get(0).eventName);
    }

    @Test
    public void identifyLocaleColorDebugAndDisable() throws Exception {
        initAndWait(server, "core");
        Plotline.debug(true);
        Plotline.identify(new JSONObject().put("tier", "pro"));
        Plotline.setLocale(app, "fr");
        until(() -> attributeNames(server).containsAll(Arrays.asList("tier", "locale")));

        Plotline.track("Browse");
        assertEquals("fr", request(server, "sendEvent", "Browse").getJSONObject("headers").getString("locale"));
        // With debug on, each tracked event is logged under the tag "Plotline".
        until(() -> ShadowLog.getLogsForTag("Plotline").stream().anyMatch(log -> log.msg.equals("Event added: Browse")));

        Plotline.setColor(new JSONObject().put("backgroundColor", "#112233"));
        // getThemeColor now resolves the background key to the colour given through setColor
        // rather than to the resource default.
        assertEquals(Color.parseColor("#112233"), StringUtils.getThemeColor(app, StringUtils.BACKGROUND_KEY, R.color.plotline_background));

        Plotline.setShouldDisablePlotline(true);
        assertTrue(Plotline.isPlotlineVisible());
    }

    @Test
    public void logoutStopsTasksAndClearsWidgets() throws Exception {
        initAndWait(server, "core");
        // Widget data must be present first, otherwise the check below that it empties after
        // logout would prove nothing.
        until(() -> !Plotline.getInstance().getWidgetsData().isEmpty());

        Plotline.logout(app);
        until(() -> Plotline.getInstance().getWidgetsData().isEmpty());
        Plotline.track("After Logout");
        // After logout the event is tracked without init; a new anonymous init and a trip to the
        // background must still upload it.
        Plotline.init(app, "core");

        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        until(() -> uploaded(server).contains("After Logout"));
    }

    @Test
    public void eventsAndRedirectListenersAreReached() throws Exception {
        List<String> heard = new ArrayList<>();
        Map<String, String> callback = new HashMap<>();
        // Each heard entry is the event name plus the flowId from its properties; optString gives
        // an empty string when there is no flowId.
        Plotline.setPlotlineEventsListener((name, properties) -> heard.add(name + " " + properties.optString("flowId")));
        Plotline.setPlotlineRedirectUrlListener(heard::add);
        Plotline.setPlotlineRedirectListener(callback::putAll);
        initAndWait(server, "core-campaigns");
        // A resumed FragmentActivity gives the modal flow a host to show on.
        Robolectric.buildActivity(FragmentActivity.class).setup();

        Plotline.track("Open Flow");
        View flow = FlowViewJobsTest.shownDialog(ModalDialog.class).getWindow().getDecorView();
        until(() -> heard.contains("Plotline Flow Shown f-core"));
        FlowViewJobsTest.find(flow, TextView.class, "Route").performClick();
        FlowViewJobsTest.find(flow, TextView.class, "Jobs").performClick();

        // The redirect-URL listener adds into the same list as the events listener; the redirect
        // listener receives the callback's key/value map.
        assertTrue(heard.contains("https://example.com/route"));
        assertEquals("jobs", callback.get("screen"));
    }

    static void initAndWait(ApiServer server, String apiKey) throws Exception {
        CountDownLatch initCallback = new CountDownLatch(1);
        // The callback is registered before init, so the latch counts down when this init
        // completes; the wait is capped at 10 s.
        Plotline.getInstance().registerInitCallback(initCallback::countDown);
        Plotline.init(RuntimeEnvironment.getApplication(), apiKey, "user-1", server.url());
        assertTrue(initCallback.await(10, TimeUnit.SECONDS));
    }

    /** Leaves Plotline as the app's next start finds it; the database stays open for the test. */
    static void restart() throws Exception {
        until(() -> Plotline.getInstance().getInitCallbacks().isEmpty()); // the last init has run its callbacks
        // The uploader is shut down and the database handle is moved onto the instance that
        // getInstance creates next, so stored events and the cached config survive.
        EventsBatchUploader.shutdownUploader();
        UserDatabase db = Plotline.getInstance().getDb();
        Plotline.instance = null;
        Plotline.getInstance().db = db;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 200 passes, each idling the main looper and then sleeping 50 ms, which is about 10
        // s; the final assert fails if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    static List<String> sent(ApiServer server, String call, String key, int count) throws Exception {
        List<String> values = new ArrayList<>();
        // await blocks until count requests of the call exist; optString puts an empty string in
        // the list for a body without the key.
        for (JSONObject request : server.await(call, count)) {
            values.add(request.getJSONObject("body").optString(key));
        }
        return values;
    }

    /** The first request of the call whose body names the event, waited for up to 10 s. */
    static JSONObject request(ApiServer server, String call, String eventName) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // The one-element array lets the lambda keep the request it found, since a lambda can only
        // read effectively final locals.
        until(() -> (found[0] = server.received(call).stream()
                .filter(r -> r.optJSONObject("body").optString("eventName").equals(eventName)).findFirst().orElse(null)) != null);
        return found[0];
    }

    static List<String> attributeNames(ApiServer server) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject request : server.received("sendUserAttributes")) {
            // Each sendUserAttributes body lists attribute names as strings; the names from all
            // requests are collected in arrival order.
            JSONArray attributes = request.getJSONObject("body").getJSONArray("attributes");
            for (int i = 0; i < attributes.length(); i++) {
                names.add(attributes.getString(i));
            }
        }
        return names;
    }

    /** Names of the events that came in batches (those carry a timestamp). */
    static List<String> uploaded(ApiServer server) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject request : server.received("sendEvents")) {
            JSONArray events = request.getJSONObject("body").getJSONArray("eventsData");
            for (int i = 0; i < events.length(); i++) {
                // Only entries with a timestamp come from stored batches, so direct sends such as
                // the first Checkout are not counted.
                if (events.getJSONObject(i).has("timestamp")) {
                    names.add(events.getJSONObject(i).getString("eventName"));
                }
            }
        }
        return names;
    }

    static List<EventEntity> storedEvents() throws Exception {
        // The DAO query runs on a new single-thread executor and the caller blocks on its result,
        // so the database is not queried from the test's thread; at most 100 events come back.
        return Executors.newSingleThreadExecutor().submit(() -> Plotline.getInstance().getDb().eventDao().fetchBatch(100)).get();
    }
}
