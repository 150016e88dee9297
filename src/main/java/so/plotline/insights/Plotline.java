/*
 * Holds the SDK's shared state in one lazily created singleton and exposes the static entry points
 * the host app calls: init, identify, track, trackPage, logout and setters for flags, locale,
 * listeners and web views. Static methods reach the shared object through getInstance() and hand
 * the real work to helpers such as InitHelper, Track, Identify, PageInspectTask and WebBridge.
 * init registers an ActivityCallback on the Application once, initializes identity, and only then
 * starts InitHelper with the resolved user id. Events and attributes can be buffered in capped
 * pre-init stores and read back or cleared as a batch. Compose layouts report element rectangles,
 * keyed by the page that is current when they report.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.Database.SaveWidgetsTask;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyModalDialog;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.DefaultAttributes;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.PageInspectTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

public class Plotline {

  /**
   * Created on the first getInstance() call; every static helper in this class reads and writes
   * state through that single object.
   */
  public static Plotline instance;
  public ActivityCallback activityCallback;
  /**
   * Stays empty until setApiKey is called; init hands its apiKey argument straight to InitHelper
   * and does not store it here.
   */
  public String apiKey = "";
  /**
   * Default endpoint; the four-argument init replaces it only when a non-null endpoint is passed.
   */
  public String endpoint = "https://api.plotline.so";
  public Boolean initialized;
  /**
   * Read through getStudyShown, which also reports true while the SDK is disabled.
   */
  public Boolean studyShown;
  /**
   * Changing this through the static setter to true also closes any open window.
   */
  public Boolean shouldDisablePlotline;

  public Boolean shouldDetectOverlappingFragments;

  public Boolean shouldRegisterAttributesEvents;

  public Boolean shouldEnableFlows;

  public Boolean shouldEnableDebug;
  /**
   * Defaults to 1000 ms in the constructor.
   */
  public long searchIntervalMillis;
  /**
   * Defaults to 500 ms in the constructor.
   */
  public long scrollIntervalMillis;
  public IdentityManager identityManager;
  public DefaultAttributes defaultAttributes;
  public UserDatabase db;

  public String locale;
  public Set<String> events;
  public Set<String> attributes;

  /**
   * Replaced wholesale by setCompositeCodeEventsMap; a null map is ignored, so this is never null.
   */
  public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap;

  /**
   * Starts as "NONE" and changes only when a non-null type is set.
   */
  public String metricEventsType;
  public Set<String> metricEvents;

  /**
   * A limit of 0 disables the check: hasExceededFlowsLimit then returns false and
   * incrementSessionCount leaves sessionCount unchanged.
   */
  public int sessionLimit;
  public int sessionCount;

  public Set<String> storedEvents;
  public Set<String> storedAttributes;

  public StudyStore studyStore;

  public JourneyStore journeyStore;

  public FlowStore flowStore;

  public List<InitHelper.InitCallback> initCallbacks;

  /**
   * Buffered event name and properties pairs, kept in arrival order and capped at
   * maxPreInitEvents.
   */
  public List<Pair<String, JSONObject>> preInitEvents;

  /**
   * Grows by merging each new attribute object into it with PlotlineUtils.mergeJson.
   */
  public JSONObject preInitAttributes;

  public static void identify(JSONObject attributes) {
    if(attributes == null) return;
    Identify.identify(attributes);
  }

  /**
   * The field is replaced by the merge result, so a reference obtained earlier from
   * getPreInitAttributes may no longer be the live object.
   */
  public void addPreInitAttributes(JSONObject attributes) {
    preInitAttributes = PlotlineUtils.mergeJson(preInitAttributes, attributes);
  }

  /**
   * Upper bound on buffered pre-init events; once it is reached, the oldest event is dropped to
   * make room.
   */
  public final int maxPreInitEvents = 100;
  /**
   * Example: with 100 events already buffered, adding one more removes index 0 and then appends,
   * so the size stays at 100. Any exception is printed and swallowed, and the event is lost.
   */
  public void addPreInitEvent(String name, JSONObject properties) {
    try {
      Pair<String,JSONObject> eventProps = new Pair<>(name, properties);
      // Uses >= rather than ==, so the cap still holds if the list somehow grew past the limit.
      if(preInitEvents.size() >= maxPreInitEvents)
        preInitEvents.remove(0); //remove the oldest stored event
      preInitEvents.add(eventProps);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public List<AttributeMonitor> attributeMonitors;

  public StringUtils colorSettings;
  /**
   * -1 means no landscape width has been set.
   */
  public int studyLandscapeWidth;

  public Boolean isTestUser;
  public String testUserToken;

  public EventsBatchUploader eventsBatchUploader;
  public String currentPage;

  public PageInspectTask elementSearchTask;

  public DecisionTask decisionTask;

  public String framework;

  public PlotlineCallbacks.PageListener currentPageListener;

  /**
   * Keyed by (current page, element identity), so the same identity on two pages gives two
   * separate entries.
   */
  public Map<Pair<String, String>, ComposeCoordinate> composeCoordinates;

  public Set<String> composeWidgets;  //identities of compose elements

  public static void addComposeCoordinates(String identity, RectF rect) {
    addComposeCoordinates(identity, "", rect);
  }

  /**
   * The page part of the key is read at call time. A repeat call for the same page and identity
   * overwrites the entry with the newest rectangle, text and timestamp.
   */
  public static void addComposeCoordinates(String identity, String text, RectF rect) {
    getInstance().getComposeCoordinates().put(new Pair<>(getInstance().getCurrentPage(), identity),
            new ComposeCoordinate(text, rect, System.currentTimeMillis()));
  }

  /**
   * Removes only the entry for the page that is current now; if the page changed after the add,
   * the old page's entry stays in the map.
   */
  public static void removeComposeCoordinates(String identity) {
    getInstance().getComposeCoordinates().remove(new Pair<>(getInstance().getCurrentPage(), identity));
  }

  /**
   * Backed by a set, so registering the same identity twice has no extra effect.
   */
  public static void addComposeWidget(String identity){
    getInstance().getComposeWidgets().add(identity);
  }

  public List<WidgetData> widgetsData;
  public SaveWidgetsTask.WidgetsCallback widgetsDataListener;

  public PlotlineEventsListener plotlineEventListener;

  public PlotlineRedirectListener plotlineRedirectListener;

  public PlotlineRedirectUrlListener plotlineRedirectUrlListener;

  public JSONObject pageCaptureUsers;

  public int minVideoAnalyticsDuration;

  public boolean disableBackPressedListener;

  /**
   * The first call builds the instance with the constructor defaults; later calls return that same
   * object.
   */
  public static Plotline getInstance() {
    if (instance == null) {
      instance = new Plotline();
    }
    return instance;
  }

  /**
   * Every collection starts empty and non-null, so getters can be iterated before init without
   * null checks.
   */
  public Plotline() {
    initialized = false;
    studyShown = false;
    shouldDisablePlotline = false;
    shouldDetectOverlappingFragments = false;
    // Registration of attributes and events is on by default; flows are also on and debug is off.
    shouldRegisterAttributesEvents = true;

    shouldEnableFlows = true;

    shouldEnableDebug = false;
    searchIntervalMillis = 1000;
    scrollIntervalMillis = 500;
    identityManager = new IdentityManager();
    defaultAttributes = new DefaultAttributes();
    locale = "en"; // default locale
    events = new HashSet<String>();
    attributes = new HashSet<String>();
    compositeCodeEventsMap = new HashMap<>();
    metricEventsType = "NONE";
    metricEvents = new HashSet<String>();
    sessionLimit = 0;
    sessionCount = 0;
    storedEvents = new HashSet<String>();
    storedAttributes = new HashSet<String>();
    studyStore = new StudyStore();
    flowStore = new FlowStore();
    journeyStore = new JourneyStore();
    initCallbacks = new ArrayList<>();
    preInitEvents = new ArrayList<>();
    preInitAttributes = new JSONObject();
    attributeMonitors = new ArrayList<>();
    colorSettings = new StringUtils();
    // -1 is the "not set" marker that getStudyLandscapeWidth returns until setStudyLandscapeWidth
    // is called.
    studyLandscapeWidth = -1;
    isTestUser = false;
    testUserToken = "";
    currentPage = "";
    framework = "NATIVE"; // Default to native
    currentPageListener = null;
    composeCoordinates = new HashMap<>();
    composeWidgets = new HashSet<>();
    widgetsData = new ArrayList<>();
    widgetsDataListener = null;
    plotlineEventListener = null;
    plotlineRedirectListener = null;
    plotlineRedirectUrlListener = null;
    pageCaptureUsers = null;
    minVideoAnalyticsDuration = 0;
    disableBackPressedListener = false;
  }

  public ActivityCallback getActivityCallback() {
    return this.activityCallback;
  }

  @NonNull
  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(@NonNull String apiKey) {
    this.apiKey = apiKey;
  }

  @NonNull
  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(@NonNull String endpoint) {
    this.endpoint = endpoint;
  }

  @NonNull
  public Boolean getInitialized() {
    return initialized;
  }

  public void setInitialized(Boolean initialized) {
    this.initialized = initialized;
  }

  @NonNull
  public Boolean getStudyShown() {
    // Treats a disabled SDK as if a study were already showing; isPlotlineVisible relies on this,
    // so it returns true whenever the SDK is disabled.
    return studyShown || shouldDisablePlotline;
  }

  public void setStudyShown(@NonNull Boolean studyShown) {
    this.studyShown = studyShown;
  }

  @NonNull
  public Boolean getShouldDisablePlotline() {
    return shouldDisablePlotline;
  }

  @Nullable
  public Boolean getShouldDetectOverlappingFragments() {
    return shouldDetectOverlappingFragments;
  }

  /**
   * Only a true value closes the current window; setting false re-enables the flag but reopens
   * nothing.
   */
  public static void setShouldDisablePlotline(@NonNull Boolean shouldDisablePlotline) {
    getInstance().shouldDisablePlotline = shouldDisablePlotline;
    if(shouldDisablePlotline) {
      ActivityCallback.closeOpenWindow(); //close the currently open window
    }
  }

  public static void setShouldDetectOverlappingFragments(boolean shouldDetectOverlappingFragments) {
    getInstance().shouldDetectOverlappingFragments = shouldDetectOverlappingFragments;
  }

  /**
   * Writes the flag on the singleton, whatever instance is used to read it later.
   */
  public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
    getInstance().disableBackPressedListener = shouldDisableBackPressedListener;
  }

  public boolean getShouldDisableBackPressedListener() {
    return disableBackPressedListener;
  }

  public Boolean getShouldEnableFlows() {
    return shouldEnableFlows;
  }

  public void setShouldEnableFlows(@NonNull Boolean shouldEnableFlows) {
    this.shouldEnableFlows = shouldEnableFlows;
  }

  // expose whether att and events should be registered or not
  public Boolean shouldRegisterAttributesEvents() {return shouldRegisterAttributesEvents;}

  public void setShouldRegisterAttributesEvents(Boolean shouldRegisterAttributesEvents) {
    this.shouldRegisterAttributesEvents = shouldRegisterAttributesEvents;
  }

  public boolean getShouldEnableDebug() {
    return shouldEnableDebug;
  }

  public void setShouldEnableDebug(boolean shouldEnableDebug) {
    this.shouldEnableDebug = shouldEnableDebug;
  }

    /* SearchIntervalMillis */

  @NonNull
  public long getSearchIntervalMillis() {
    return searchIntervalMillis;
  }

  public void setSearchIntervalMillis(@NonNull long searchIntervalMillis) {
    this.searchIntervalMillis = searchIntervalMillis;
  }

    /* ScrollIntervalMillis */

  @NonNull
  public long getScrollIntervalMillis() {
    return scrollIntervalMillis;
  }

  public void setScrollIntervalMillis(@NonNull long scrollIntervalMillis) {
    this.scrollIntervalMillis = scrollIntervalMillis;
  }

    /* IdentityManager */

  @NonNull
  public IdentityManager getIdentityManager() {
    return identityManager;
  }

    /* DefaultAttributes */

  @NonNull
  public DefaultAttributes getDefaultAttributes() {
    return defaultAttributes;
  }

  /**
   * Stores the task that getDecisionTask later returns; no scheduling is started here.
   */
  public void setDecisionScheduler(DecisionTask decisionTask) {
    this.decisionTask = decisionTask;
  }

  /**
   * Writes the five device and app fields onto the shared DefaultAttributes object, overwriting
   * any earlier values.
   */
  public void setDefaultAttributes(String appVersion, String osVersion, String appVersionCode, String deviceModel, String deviceManufacturer) {
    getDefaultAttributes().setAppVersion(appVersion);
    getDefaultAttributes().setOsVersion(osVersion);
    getDefaultAttributes().setAppVersionCode(appVersionCode);
    getDefaultAttributes().setDeviceModel(deviceModel);
    getDefaultAttributes().setDeviceManufacturer(deviceManufacturer);
  }

  public UserDatabase getDb() {
    return db;
  }

  /**
   * Synchronized and idempotent: the first caller builds the Room database, and every later call
   * returns early because db is already set.
   */
  public synchronized void initializeDb(final Context context) {
    if (db != null) {
      return;
    }

    // Schema step 1 to 2: adds the timestamps column to events and creates the widget_data table
    // keyed by clientElementId.
    Migration MIGRATION_1_2 = new Migration(1, 2) {
      @Override
      public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
        database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
      }
    };

    // Step 2 to 3 creates init_data with an autoincrement id.
    Migration MIGRATION_2_3 = new Migration(2, 3) {
      @Override
      public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
      }
    };

    // Step 3 to 4 creates the storyview table and adds a properties column to events.
    Migration MIGRATION_3_4 = new Migration(3, 4) {
      @Override
      public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY," +
                " `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
        database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
      }
    };

    // Step 4 to 5 adds ttl and lastInitTime columns to init_data.
    Migration MIGRATION_4_5 = new Migration(4, 5) {
      @Override
      public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
        database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
      }
    };

    // Step 5 to 6 creates stored_events with an autoincrement eventId.
    Migration MIGRATION_5_6 = new Migration(5, 6) {
      @Override
      public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
      }
    };

    // The migrations chain from version 1 through 6 for the database file "event-db-4". Room
    // raises an error on open if it finds no migration path from the version on disk. The
    // application context is used so the database does not hold an Activity.
    db = Room.databaseBuilder(context.getApplicationContext(),
            UserDatabase.class, "event-db-4").
            addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6).
            build();
  }

    /* Page */

  public String getCurrentPage() {
    return this.currentPage;
  }

  /**
   * The listener is called synchronously on the caller's thread, even when the page name is
   * unchanged.
   */
  public void setCurrentPage(String page) {
    this.currentPage = page;
    if (currentPageListener != null) {
      currentPageListener.onPageChanged(page);
    }
  }

  public void setCurrentPageListener(PlotlineCallbacks.PageListener listener) {
    this.currentPageListener = listener;
  }

  public PageInspectTask getElementSearchTask() {
    return elementSearchTask;
  }

  public DecisionTask getDecisionTask() {
    return decisionTask;
  }

  /* Locale */

  public String getsLocale() {
    return locale;
  }

  /**
   * The locale is also sent through identify as a "locale" attribute; a JSONException from
   * building that object is swallowed.
   */
  public void setsLocale(String locale) {
    this.locale = locale;
    try {
      // set as attribute as well
      Plotline.identify(new JSONObject().put("locale", locale));
    } catch(JSONException e) {}
  }

  public Set<String> getEvents() {
    return events;
  }

  /**
   * Null is ignored. The caller's set becomes the live field without a copy, so later changes to
   * it show up here.
   */
  public void setEvents(Set<String> events) {
    if(events != null)
      this.events = events;
  }

  public Set<String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Set<String> attributes) {
    if(attributes != null)
      this.attributes = attributes;
  }

  public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> map) {
    if(map != null) {
      this.compositeCodeEventsMap = map;
    }
  }
  public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
    return compositeCodeEventsMap;
  }

  public Set<String> getMetricEvents() {
    return metricEvents;
  }

  public String getMetricEventsType() { return metricEventsType; }

  public void setsMetricEvents(Set<String> events) {
    if(events != null)
      this.metricEvents = events;
  }

  public void setsMetricEventsType(String type) {
    if(type != null) {
      this.metricEventsType = type;
    }
  }

  // stored events helpers
  public Set<String> getStoredEvents() {
    return this.storedEvents;
  }
  public void setStoredEvents(Set<String> events) {
    if(events != null)
      this.storedEvents = events;
  }

  // stored attributes helpers
  public Set<String> getStoredAttributes() {
    return storedAttributes;
  }

  public void setStoredAttributes(Set<String> attributes) {
    if(attributes != null)
      this.storedAttributes = attributes;
  }

  public StudyStore getStudyStore() {
    return studyStore;
  }

  public FlowStore getFlowStore() {
    return flowStore;
  }

  public JourneyStore getJourneyStore() {
    return journeyStore;
  }

  public List<InitHelper.InitCallback> getInitCallbacks() { return initCallbacks; }

  /**
   * At most 15 callbacks are kept; any further registrations are silently dropped.
   */
  public void registerInitCallback(final InitHelper.InitCallback callback) {
    try {
      if(initCallbacks.size() < 15)
        initCallbacks.add(callback);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Swaps in a new list, so a list obtained earlier from getInitCallbacks still holds the old
   * callbacks.
   */
  public void clearCallBacks() {
    initCallbacks = new ArrayList<>();
  }

  public List<Pair<String, JSONObject>> getPreInitEvents() {
    // Returns a copy, so callers can iterate it while new events keep arriving in the live buffer.
    return new ArrayList<Pair<String, JSONObject>>(preInitEvents);
  }

  public void clearPreInitEvents() {
    preInitEvents = new ArrayList<>();
  }

  public JSONObject getPreInitAttributes() {
    return preInitAttributes;
  }

  public void clearPreInitAttributes() {
    preInitAttributes = new JSONObject();
  }

  /**
   * Uses an empty identity string.
   */
  public static void init(Context context, String apiKey) {
    init(context, apiKey, "");
  }

  /**
   * Null is ignored. Unlike setLocale(Context, String), this overload does not save the locale to
   * PlotlineStorage.
   */
  @Deprecated(forRemoval = true)
  public static void setLocale(String locale) {
    if (locale != null) {
      getInstance().setsLocale(locale);
    }
  }

  /**
   * The endpoint is applied before delegating, so the rest of init runs with the new endpoint
   * already set.
   */
  public static void init(Context context, String apiKey, String identity, String endpoint) {
    if(endpoint != null) {
      getInstance().setEndpoint(endpoint);
    }
    init(context, apiKey, identity);
  }

  public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
    this.eventsBatchUploader = eventsBatchUploader;
  }

  public EventsBatchUploader getEventsBatchUploader() {
    return this.eventsBatchUploader;
  }

  //flow logic helpers
  public void setSessionLimit(int limit) {
    sessionLimit = limit;
  }

  /**
   * Example: with limit 3, counts 0 to 2 return false and a count of 3 returns true; with limit 0
   * the result is always false.
   */
  public boolean hasExceededFlowsLimit() {
    try {
      if(sessionLimit != 0 && sessionCount >= sessionLimit) {
        return true;
      }
    } catch(Exception e) {
    }
    return false;
  }

  /**
   * Counts only while a limit is active, and logs the new count through DebugHelper.
   */
  public void incrementSessionCount() {
    try {
      if (sessionLimit != 0) {
        sessionCount++;
        DebugHelper.log("Incremented Session Count:" + sessionCount);
      }
    } catch(Exception e) {
    }
  }

  public void resetSessionCount() {
    sessionCount = 0;
  }

  /**
   * The lifecycle handler is registered only when a context with an application context is given
   * and no ActivityCallback exists yet, so repeated init calls register it just once.
   */
  public static void init(Context context, String apiKey, String identity) {
    boolean register_overall_lifecycle_handler = context != null && context.getApplicationContext() != null && getInstance().activityCallback == null;
    if(register_overall_lifecycle_handler) {
      getInstance().activityCallback = new ActivityCallback();
      // Casts the application context to Application, which is needed to register lifecycle
      // callbacks.
      Application application = (Application) context.getApplicationContext();
      // pass the activity already on screen to the callback
      Activity activity = Track.findActivity(context);
      // The Activity already on screen will not raise a fresh resume event, so it is handed to the
      // callback directly. The post to the main looper makes setCurrentActivity run on the UI
      // thread.
      if(activity != null && getInstance().activityCallback != null) {
        try {
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(() -> {
            try {
              getInstance().activityCallback.setCurrentActivity(activity);
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
        } catch(NullPointerException e) {
          e.printStackTrace();
        }
      }
      if(getInstance().activityCallback != null)
        application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
    }
    // Identity has to be initialized before InitHelper, because InitHelper receives the user id
    // that the manager holds at this point.
    getInstance().getIdentityManager().initialize(context, identity);
    // InitHelper runs only with a non-null context and apiKey; otherwise init stops once identity
    // setup is done.
    if(context != null && apiKey != null) {
      InitHelper.initialize(context, apiKey, getInstance().getIdentityManager().getUserId());
    }
  }

  /**
   * Null settings are ignored; otherwise the colors are passed to the shared StringUtils instance.
   */
  public static void setColor(JSONObject settings) {
    if (settings != null) {
      getInstance().colorSettings.setColors(settings);
    }
  }

  /**
   * Performs the same shutdown as logout(Context) but does not reset the identity.
   */
  @Deprecated(forRemoval = true)
  public static void logout() {
    // Clears the initialized flag first, then stops background work and closes the open window.
    getInstance().setInitialized(false);
    // shutdown and stop ongoing tasks
    EventsBatchUploader.shutdownUploader();
    DecisionTask.shutdown();
    ActivityCallback.closeOpenWindow();
    // Runs SaveWidgetsTask with an empty array on TaskRunner.
    TaskRunner.execute(new SaveWidgetsTask(new JSONArray()));
  }

  public static void logout(Context context) {
    getInstance().setInitialized(false);
    // shutdown and stop ongoing tasks
    EventsBatchUploader.shutdownUploader();
    DecisionTask.shutdown();
    ActivityCallback.closeOpenWindow();
    TaskRunner.execute(new SaveWidgetsTask(new JSONArray()));
    // Identity is reset last, after the background tasks have been stopped.
    getInstance().getIdentityManager().reset(context);
  }

  public void setPlotlineFramework(String framework) {
    this.framework = framework;
  }

  public String getFramework() { return this.framework; }

  public static void setFramework(String framework) {
    if(framework != null) {
      getInstance().setPlotlineFramework(framework);
    }
  }

  public static void setLocale(Context context, String locale) {
    if (locale != null) {
      getInstance().setsLocale(locale);
      // Persists the locale under the key "locale"; a null locale changes nothing.
      PlotlineStorage.putString(context, "locale", locale);
    }
  }

  /**
   * Each track overload ignores a null event name; properties and context may be null.
   */
  public static void track(String event) {
    if(event != null) {
      Track.trackEvent(event);
    }
  }

  public static void track(String event, Context context) {
    if(event != null) {
      Track.trackEventInContext(event, null, context);
    }
  }

  public static void track(String event, JSONObject props) {
    if (event != null) {
      Track.trackEventWithProperties(event, props);
    }
  }

  public static void track(String event, JSONObject props, Context context) {
    if (event != null) {
      Track.trackEventInContext(event, props, context);
    }
  }

  public static void trackPage(String pageName) {
    if(pageName != null) {
      // Passes a null Activity to the two-argument overload.
      Plotline.trackPage(pageName, null);
    }
  }

  /**
   * Example: "Home" becomes "a:Home", while "a:Home" is left unchanged. The current page is set
   * first, so the page listener fires before the page event is tracked.
   */
  public static void trackPage(String pageName, Activity activity) {
    if (pageName != null) {
      if(!pageName.startsWith("a:")) {
        pageName = "a:" + pageName;
      }
      getInstance().setCurrentPage(pageName);
      track(pageName);
      if (getInstance().elementSearchTask != null) {
        // Stops the previous page's inspection so that only one PageInspectTask is active at a
        // time.
        getInstance().elementSearchTask.setStopped(true);
      }
      // A fresh task is created for each call, even if the same page is tracked again.
      getInstance().elementSearchTask = new PageInspectTask(pageName);
      getInstance().elementSearchTask.inspectPage(activity);
    }
  }

  /**
   * Forwards only to the task for the most recently tracked page, and does nothing before any page
   * has been tracked.
   */
  public static void notifyScroll() {
    if (getInstance().elementSearchTask != null) {
      getInstance().elementSearchTask.onPageScrolled();
    }
  }

  /**
   * Always replaces the callback and registers it, unlike init, which registers only when none
   * exists. A later init call will then skip its own registration.
   */
  public static void registerApplication(Application application) {
    if (application != null) {
      getInstance().activityCallback = new ActivityCallback();
      if(getInstance().activityCallback != null)
        application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
    }
  }

  /**
   * A null WebView is ignored here, whereas the one-argument overload treats null as a detach.
   */
  public static void setWebView(WebView webView, Activity activity) {
    if(webView != null) {
      WebBridge.getInstance().attach(webView, activity);
    }
  }

  /**
   * Passing null marks the bridge as detached instead of attaching.
   */
  public static void setWebView(WebView webView) {
    if(webView != null) {
      WebBridge.getInstance().attach(webView, null);
    } else {
      WebBridge.getInstance().setAttached(false);
    }
  }

  /**
   * Returns null when no callback is registered or it has no current Activity.
   */
  public List<Fragment> getCurrentFragments() {
    if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
      return this.activityCallback.getCurrentFragments();
    }
    return null;
  }

  public Activity getResumedActivity() {
    if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
      return this.activityCallback.getCurrentActivity();
    }
    return null;
  }

  @Nullable
  public List<AttributeMonitor> getAttributeMonitors() {
    return attributeMonitors;
  }

  public void setStudyLandscapeWidth(int landscapeWidth) {
    studyLandscapeWidth = landscapeWidth;
  }

  public int getStudyLandscapeWidth() {
    return studyLandscapeWidth;
  }

  public void setIsTestUser(Boolean isTestUser) { this.isTestUser = isTestUser; }

  public Boolean getIsTestUser() { return this.isTestUser; }

  @Keep
  public void setTestUserToken(String testUserToken) { this.testUserToken = testUserToken; }

  public String getTestUserToken() { return this.testUserToken; }

  @Keep
  public void setMinVideoAnalyticsDuration(int minVideoAnalyticsDuration) {
    this.minVideoAnalyticsDuration = minVideoAnalyticsDuration;
  }

  public int getMinVideoAnalyticsDuration() { return this.minVideoAnalyticsDuration; }

  /**
   * Returns silently when no Activity can be found from the context; otherwise it shows a mock
   * study dialog built from AnchorNode.createMockList.
   */
  public static void showMockStudy(Context context) {
    List<AnchorNode> questions = AnchorNode.createMockList();
    Activity activity = Track.findActivity(context);
    if(activity == null) return;
    StudyModalDialog.create(activity, "mockStudy", questions, true, "Thanks for your input", false).show();
  }

  public static void showStory(Context context, String storyIdStr, String backgroundColor) {
    StoriesAdapter.showWidgetStories(context, storyIdStr, backgroundColor);
  }

  public static boolean isPlotlineVisible() {
    return getInstance().getStudyShown();
  }

  /**
   * Maps the test-user flag to "yes" or "no" for use as a header value.
   */
  public String getIsTestUserHeader() {
    return getIsTestUser() ? "yes" : "no";
  }

  public Map<Pair<String, String>, ComposeCoordinate> getComposeCoordinates() {
    return this.composeCoordinates;
  }

  public Set<String> getComposeWidgets() {
    return composeWidgets;
  }

  public List<WidgetData> getWidgetsData() { return widgetsData; }

  public void setWidgetsData(List<WidgetData> widgetsData) { this.widgetsData = widgetsData; }

  public SaveWidgetsTask.WidgetsCallback getWidgetsDataListener() { return widgetsDataListener; }

  public void setWidgetsDataListener(SaveWidgetsTask.WidgetsCallback listener) { this.widgetsDataListener = listener; }

  public static void clearWidgetData(Context context) {
    PlotlineWidget.clearWidgetData(context);
  }

  public static void setPlotlineEventsListener(PlotlineEventsListener listener) {
    getInstance().plotlineEventListener = listener;
  }

  /**
   * Each of these listener getters reads from the singleton rather than this, so any instance
   * returns the same listener.
   */
  public PlotlineEventsListener getPlotlineEventListener() {
    return getInstance().plotlineEventListener;
  }

  public static void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
    getInstance().plotlineRedirectListener = listener;
  }

  public PlotlineRedirectListener getPlotlineRedirectListener() {
    return getInstance().plotlineRedirectListener;
  }

  public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) {
    getInstance().plotlineRedirectUrlListener = listener;
  }

  public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
    return getInstance().plotlineRedirectUrlListener;
  }

  /**
   * Sets the same shouldEnableDebug flag as setShouldEnableDebug, on the singleton.
   */
  public static void debug(boolean shouldDebugPlotline) {
    getInstance().setShouldEnableDebug(shouldDebugPlotline);
  }

  /**
   * Stored as given; it is null until this is called.
   */
  public void setPageCaptureUsers(JSONObject users) {
    this.pageCaptureUsers = users;
  }

  public JSONObject getPageCaptureUsers() { return this.pageCaptureUsers; }
}
