/*
 * Initializes the SDK from a remote or cached configuration. The constructor runs on the caller's
 * thread. It records app, OS and device details in storage and tracks an app-updated event when
 * the stored version code is lower than the current one. doInBackground passes the key and those
 * details to the Plotline singleton. It then applies the cached config if it is still fresh, or
 * requests one through ApiRequests and applies the response. applyConfig copies every known key
 * into the singleton, marks it initialized, and then replays the callbacks, events and attributes
 * that were queued before initialization.
 */
package so.plotline.insights.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.CacheEntry;
import so.plotline.insights.Database.CacheStore;
import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.Database.SaveWidgetsTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.ViewFinder;
import so.plotline.insights.callbacks.InitCallback;

public class ConfigInitTask extends AsyncTask<Void, Void, Void> {
    public Context appContext;
    public String apiKey;
    public String userIdentifier;

    /**
     * These default to empty strings so that setDefaultAttributes receives "" rather than null for
     * any field the constructor's try block never reached.
     */
    public String appVersion = "";
    public String osVersion = "";
    public String appVersionCode = "";
    public String deviceModel = "";
    public String deviceManufacturer = "";


    public ConfigInitTask(Context context, String apiKey, String userIdentifier) {
        // Only the application context is kept in the field, so the task does not hold on to an
        // Activity that may be passed in.
        appContext = context.getApplicationContext();
        try {
            // This is the first step in the try, so an exception here skips every later step,
            // including the version comparison and the storing of the version code.
            Plotline.getInstance().initializeDb(context);
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            osVersion = String.valueOf(Build.VERSION.SDK_INT);
            PlotlineStorage.putString(context, "apiKey", apiKey);
            PlotlineStorage.putString(context, "endpoint", Plotline.getInstance().getEndpoint());
            PlotlineStorage.putString(context, "appVersion", appVersion);
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
            appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);

            // Worked example: stored "41" and current "42" tracks the update with oldVersion "41"
            // and currentVersion 42. An empty stored value (first run) or a stored "0" tracks
            // nothing. A non-numeric stored value makes Integer.valueOf throw, which the catch
            // swallows, and the new code is then never stored.
            String previousVersionCode = PlotlineStorage.getString(context, "appVersionCode", "");
            if (!previousVersionCode.isEmpty()) {
                int oldVersion = Integer.valueOf(previousVersionCode);
                int newVersion = Integer.valueOf(appVersionCode);
                if (oldVersion != 0 && newVersion > oldVersion) {
                    JSONObject properties = new JSONObject();
                    properties.put("oldVersion", previousVersionCode);
                    properties.put("currentVersion", newVersion);
                    Plotline.track("Default: App Updated", properties);
                }
            }

            // The current code is written only after the comparison, so the next launch compares
            // against this launch's version.
            PlotlineStorage.putString(context, "appVersionCode", appVersionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These are assigned outside the try so the key and user id are set even when the try
        // block fails.
        this.apiKey = apiKey;
        this.userIdentifier = userIdentifier;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plotlineInstance = Plotline.getInstance();
        plotlineInstance.setApiKey(apiKey);
        plotlineInstance.setDefaultAttributes(appVersion, osVersion, appVersionCode, deviceModel, deviceManufacturer);


        // A null result covers no cache entry, an expired entry and unparseable cached data; in
        // each case the config is fetched over the network.
        JSONObject cachedConfig = getCachedConfig();
        if (cachedConfig == null) {
            ApiRequests.sendInitRequest(response -> applyConfig(response));
        } else {
            applyConfig(cachedConfig);
        }
        return null;
    }

    /**
     * Applies one config object to the singleton. The four arrays events, attributes, studies and
     * compositeCodeEvents are read with getJSONArray, so if any one is missing the JSONException
     * jumps to the outer catch. Nothing after that point is applied and the SDK is never marked
     * initialized.
     */
    public final void applyConfig(JSONObject config) {
        JSONArray events = new JSONArray();
        JSONArray attributes = new JSONArray();
        JSONArray studies = new JSONArray();
        JSONObject productColors = new JSONObject();
        JSONArray compositeCodeEvents = new JSONArray();
        JSONArray storedEvents = new JSONArray();
        JSONArray storedAttributes = new JSONArray();

        List<Object> promptListeners = new ArrayList<>();

        // Groups composite entries by codeEventName. For example, entries named A, A and B give A
        // mapped to a list of two entries and B mapped to a list of one.
        HashMap<String, ArrayList<JSONObject>> compositeCodeEventMap = new HashMap<>();
        try {

            events = config.getJSONArray("events");
            attributes = config.getJSONArray("attributes");
            studies = config.getJSONArray("studies");
            compositeCodeEvents = config.getJSONArray("compositeCodeEvents");
            ArrayList<JSONObject> list = PlotlineUtils.toJsonObjectList(compositeCodeEvents);
            for (JSONObject jsonObject : list) {
                String codeEventName = jsonObject.getString("codeEventName");
                if (!compositeCodeEventMap.containsKey(codeEventName)) {
                    compositeCodeEventMap.put(codeEventName, new ArrayList<>());
                }
                compositeCodeEventMap.get(codeEventName).add(jsonObject);
            }



            // Each optional key below changes the singleton only when present, so an absent key
            // leaves the previous value in place.
            if (config.has("shouldRegisterAttributesEvents")) {
                Plotline.getInstance().setShouldRegisterAttributesEvents(config.getBoolean("shouldRegisterAttributesEvents"));
            }

            if (config.has("shouldEnableFlows")) {
                Plotline.getInstance().setShouldEnableFlows(config.getBoolean("shouldEnableFlows"));
            }

            if (config.has("searchIntervalMillis")) {
                Plotline.getInstance().setSearchIntervalMillis(config.getLong("searchIntervalMillis"));
            }

            if (config.has("scrollIntervalMillis")) {
                Plotline.getInstance().setScrollIntervalMillis(config.getLong("scrollIntervalMillis"));
            }

            if (config.has("productColors")) {
                productColors = config.getJSONObject("productColors");
                Plotline.setColor(productColors);
            }

            if(config.has("studyLandscapeWidth")){
                int studyLandscapeWidth = config.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(studyLandscapeWidth);
            }

            if (config.has("journeys")) {
                JSONArray journeys = config.getJSONArray("journeys");
                Plotline.getInstance().getJourneyStore().load(journeys);
                // The decision interval defaults to 10. The DecisionTask is created only when none
                // exists, so a later config with a different interval does not replace the running
                // one.
                int decisionTaskInterval = 10;
                if (config.has("decisionTaskInterval")) {
                    decisionTaskInterval = config.getInt("decisionTaskInterval");
                }


                if (Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionTask(decisionTaskInterval));
                }
            }


            if (config.has("flows")) {
                JSONArray flows = config.getJSONArray("flows");
                Plotline.getInstance().getFlowStore().load(flows);
            }

            if (config.has("pageCaptureUsers")) {
                try {
                    // This block has its own catch, so a malformed pageCaptureUsers value does not
                    // stop the remaining keys from being applied. The test-user step is posted to
                    // the main thread's Looper.
                    Plotline.getInstance().setPageCaptureUsers(config.getJSONObject("pageCaptureUsers"));
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> ViewFinder.enableTestUserForPage(userIdentifier));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (config.has("metricEventsType")){
                // optString falls back to "NONE" when the value is null. Any type other than ALL
                // or SELECTED only records the type and creates no uploader.
                String metricEventsType = config.optString("metricEventsType", "NONE");
                Plotline.getInstance().setsMetricEventsType(metricEventsType);
                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")){
                    // These are the defaults used when the config omits them: batches of 100
                    // events and 30 seconds between upload runs.
                    int maxEventsBatch = 100;
                    int maxEventsWaitTime = 30;

                    if (config.has("maxEventsBatch")){
                        maxEventsBatch = config.getInt("maxEventsBatch");
                    }

                    if (config.has("maxEventsWaitTime")){
                        maxEventsWaitTime = config.getInt("maxEventsWaitTime");
                    }

                    // The first uploader created keeps its batch size and wait time until
                    // logout stops it.
                    if (Plotline.getInstance().getEventsBatchUploader() == null){
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }

                    if (metricEventsType.equals("SELECTED")){
                        // Only SELECTED additionally records which event and attribute names
                        // should be stored.
                        storedEvents = config.optJSONArray("storedEvents");
                        storedAttributes = config.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(PlotlineUtils.toStringSet(storedEvents));
                        Plotline.getInstance().setStoredAttributes(PlotlineUtils.toStringSet(storedAttributes));
                    }
                }
            }

            if (config.has("metricEvents")){
                JSONArray metricEvents = config.getJSONArray("metricEvents");
                Plotline.getInstance().setsMetricEvents(PlotlineUtils.toStringSet(metricEvents));
            }

            if (config.has("sessionLimit")){
                // optInt yields 0 when the value cannot be read as an int.
                int sessionLimit = config.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }

            if (config.has("minVideoAnalyticsDuration")){
                Plotline.getInstance().setMinVideoAnalyticsDuration(config.getInt("minVideoAnalyticsDuration"));
            }

            if (config.has("widgets")) {
                JSONArray widgets = config.getJSONArray("widgets");
                // Widgets are saved by a separate task through TaskRunner, and this method does
                // not wait for that task to finish.
                SaveWidgetsTask saveWidgetsTask = new SaveWidgetsTask(widgets);
                TaskRunner.execute(saveWidgetsTask);
            }

            // The core sets are applied only after every optional key has been handled. The
            // initialized flag is set before the default identify call, the App Open event and the
            // replay of queued work below.
            Plotline.getInstance().setEvents(PlotlineUtils.toStringSet(events));
            Plotline.getInstance().setAttributes(PlotlineUtils.toStringSet(attributes));
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventMap);
            Plotline.getInstance().getStudyStore().load(studies);

            Plotline.getInstance().setInitialized(true);
//              Events
            Plotline.identify(new JSONObject());
            Plotline.track("Default: App Open");
            Log.d("Plotline", "Plotline SDK successfully initialized");

            if (config.has("serverEvents")) {
                try {
                    JSONArray serverEvents = config.getJSONArray("serverEvents");
                    // The server events are tracked in array order. A malformed entry throws out
                    // of the loop, which skips the remaining entries, but initialization
                    // continues.
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject serverEvent = serverEvents.getJSONObject(i);
                        Plotline.track(serverEvent.getString("eventName"), serverEvent.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (config.has("res")) {
                try{
                    JSONArray res = config.getJSONArray("res");
                    // As with server events, one resource that throws stops the rest of the list
                    // from loading but not the steps that follow.
                    for(int i = 0; i < res.length(); i++){
                        String resId = res.getString(i);
                        DimensionUtils.loadResource(resId, appContext, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            for (InitCallback initCallback : Plotline.getInstance().getInitCallbacks()) {
                // Each callback has its own try, so one failing callback does not stop the others.
                // The list is cleared afterwards so a later applyConfig does not run the callbacks
                // again.
                try {
                    initCallback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Plotline.getInstance().clearCallBacks();

            // Events tracked before initialization are replayed in stored order and then cleared.
            for (Pair<String, JSONObject> eventPair : Plotline.getInstance().getPreInitEvents()) {
                Plotline.track(eventPair.first, eventPair.second);
            }
            Plotline.getInstance().clearPreInitEvents();

            // register preinit attributes
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            Plotline.getInstance().getIdentityManager().refreshIdentity(appContext);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the latest cache entry's data only while it is fresh. It returns null when there is
     * no entry, when ttl or fetchedAt is null, or when the age exceeds ttl. Example: fetchedAt
     * 1000, ttl 600000 and now 500000 give an age of 499000, which does not exceed the ttl, so the
     * entry is used. An age exactly equal to the ttl is also still used. Parse failures also
     * return null.
     */
    public final JSONObject getCachedConfig() {
        try{
            CacheEntry cacheEntry = CacheStore.getLatest();
            if (cacheEntry == null) {
                return null;
            }
            Long ttl = cacheEntry.ttl;
            Long lastFetchTime = cacheEntry.fetchedAt;
            if (ttl == null || lastFetchTime == null || System.currentTimeMillis() - lastFetchTime > ttl) {
                return null;
            }

            return new JSONObject(cacheEntry.data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
