/*
 * Renders a server-configured block inside this LinearLayout, keyed by an element id. Each render
 * clears the children, then either shows a labelled placeholder for test users or runs a
 * WidgetFetchTask whose result is drawn as a stories strip or as a view built by FlowViewBuilder.
 * Both drawing paths post to the main looper and check that the fetched element id still matches
 * this widget's. They report the laid-out size in dp, or 0 by 0 when nothing is shown, through
 * PlotlineWidgetListener.onWidgetReady. A shared ListenerRegistry can trigger re-renders, and the
 * static shownWidgetIds set limits show events to one per widget id.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.SaveWidgetsTask;
import so.plotline.insights.Database.WidgetFetchTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ListenerRegistry;
import so.plotline.insights.Helpers.StoryMediaLoader;
import so.plotline.insights.Helpers.ViewRefreshListener;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Every public constructor inflates plotline_view_layout and registers renderCallback; all except
 * the programmatic constructor without an element id also render immediately.
 */
public class PlotlineWidget extends LinearLayout {

    /**
     * Static, so it is shared by every widget instance in the process: once a widget id is added
     * here, no widget rendering that id sends another show event.
     */
    public static final HashSet<String> shownWidgetIds = new HashSet<>();
    /**
     * Process-wide registry; each constructor adds a weak reference to renderCallback here so that
     * a registry notification re-runs renderView on this widget.
     */
    public ListenerRegistry listenerRegistry = ListenerRegistry.getInstance();
    /**
     * Key used to fetch the stored configuration; renderView fills it from the view's resource
     * entry name when it is null, and loadView and renderStories only display content whose own
     * element id equals it.
     */
    public String elementId;
    /**
     * Set only on the DEFAULT path, before assets are prefetched, and sent with every click log;
     * loadView substitutes an empty string while it is still null.
     */
    public String widgetId;
    /**
     * Holds the most recently built stories or flow view; the layout listeners read this field to
     * measure the view that was added.
     */
    public View currentView;
    /**
     * Receives onWidgetReady with the laid-out size in dp, or 0 and 0 when nothing is shown; every
     * call site checks it for null, so it may be assigned late through setPlotlineWidgetListener.
     */
    public PlotlineWidgetListener listener;

    /**
     * Clears the widget data stored on the device by saving an empty widget list.
     *
     * @param context The context of the view
     */

    public static void clearWidgetData(Context context) {
        // The save task is queued only if initializeDb returns normally; any exception from either
        // call is printed and swallowed, so the caller gets no signal when the clear does not
        // happen.
        try {
            Plotline.getInstance().initializeDb(context);
            TaskRunner.execute(new SaveWidgetsTask(new JSONArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * XML inflation constructor: no element id is passed, so renderView falls back to the resource
     * entry name of the id declared in the layout.
     */
    public PlotlineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // When the view is inflated from XML, the inflater applies the layout's own params after
        // this constructor returns, replacing these.
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become direct children of this widget; the
        // renderView call right after removes them again.
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();

        // re-render whenever the registry notifies this widget
        try {
            // renderCallback is already assigned here because instance field initializers run
            // right after super returns; the registry only gets a WeakReference, and this field
            // keeps the callback alive for as long as the widget lives.
            listenerRegistry.addListener(new WeakReference<>(renderCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Programmatic constructor without an element id: it never calls renderView, so the inflated
     * layout stays until setElementId, reload or a registry refresh triggers a render.
     */
    public PlotlineWidget(Context context) {
        super(context);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        try {
            listenerRegistry.addListener(new WeakReference<>(renderCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PlotlineWidget(Context context, String elementId) {
        super(context);
        // The tag mirrors elementId here and in setElementId, so the widget can be looked up by
        // element id with findViewWithTag.
        this.setTag(elementId);
        this.elementId = elementId;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();

        // re-render whenever the registry notifies this widget
        try {
            listenerRegistry.addListener(new WeakReference<>(renderCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the element-id constructor, but the listener is assigned before the first render
     * starts, so that render's onWidgetReady calls reach it.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;
        this.listener = listener;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();

        // re-render whenever the registry notifies this widget
        try {
            listenerRegistry.addListener(new WeakReference<>(renderCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoked through ListenerRegistry; each refresh repeats the full fetch for the current
     * elementId instead of reusing currentView.
     */
    public ViewRefreshListener renderCallback = new ViewRefreshListener() {
        @Override
        public void onRefresh() {
            renderView();
        }
    };

    /**
     * Same effect as a registry refresh: clears the children and fetches the configuration again.
     */
    public void reload() {
        renderView();
    }

    public void renderView() {
        // called from constructor
        DebugHelper.log("renderView called for " + elementId);

        // Clearing first means every path below starts from an empty layout; if no element id can
        // be resolved, the widget stays empty and the listener is not called.
        this.removeAllViews(); // we will be adding the root element to a linear layout view

        if (elementId == null) {
            // fall back to the resource entry name of the view's id
            try {
                // A view without an id returns NO_ID from getId, which makes getResourceEntryName
                // throw; the exception is printed and elementId stays null.
                elementId = getResources().getResourceEntryName(getId());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        if (elementId != null) {
            // Test users get a labelled placeholder instead of fetched content, and no fetch or
            // show event happens on this path.
            if (Plotline.getInstance().getIsTestUser()) {
                final TextView placeholder = new TextView(this.getContext());
                {
                    placeholder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    placeholder.setPadding(0, (int) DimensionUtils.dpToPx(20), 0, (int) DimensionUtils.dpToPx(20));
                    placeholder.setText("Plotline Widget: " + elementId);
                    placeholder.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    placeholder.setBackgroundColor(Color.parseColor("#e8e6f7"));
                    placeholder.setTextColor(Color.parseColor("#6255ff"));
                }
                this.addView(placeholder);
                placeholder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener on its first call makes the size report happen
                        // once per placeholder, not on every later layout pass.
                        placeholder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The cast holds because the placeholder was given
                        // LinearLayout.LayoutParams, a MarginLayoutParams subclass; its margins
                        // stay zero unless changed, so the reported size is the placeholder's own.
                        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) placeholder.getLayoutParams();
                        int width = placeholder.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                        int height = placeholder.getHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                        // Pixels are converted to dp and truncated by the int cast, so a result
                        // such as 56.7 is reported as 56.
                        int widthInDp = (int) DimensionUtils.pxToDp(width);
                        int heightInDp = (int) DimensionUtils.pxToDp(height);

                        DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);

                        // report the measured size in dp to the listener
                        if (listener != null) {
                            listener.onWidgetReady(widthInDp, heightInDp);
                        }
                    }
                });
            } else {

                // here we proceed with loading a saved widget
                TaskRunner.execute(new WidgetFetchTask(getContext(), elementId, widget -> {

                    // A widget counts as present when it has a flow config or enabled stories; a
                    // null widget, or one with neither, reports 0 by 0.
                    if (widget != null && (widget.config != null || widget.storiesConfig.enabled)) {
                        DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widget.widgetId);

                        // Only STORIES and DEFAULT are drawn; any other type string leaves the
                        // widget empty and does not call the listener.
                        switch (widget.type) {
                            case "STORIES":
                                renderStories(widget);
                                break;
                            case "DEFAULT":
                                ElementConfig rootConfig = widget.config;
                                // widgetId is recorded here, before the asynchronous prefetch, so
                                // click logs from the built view carry it.
                                widgetId = widget.widgetId;

                                // Rendering waits for story assets to be prefetched; the callback
                                // then draws the view, starts attribute monitoring and logs the
                                // show event, in that order.
                                StoryMediaLoader.prefetchStoryAssets(getContext(), rootConfig, () -> {
                                    loadView(rootConfig);

                                    // if key-value store is present, we register the monitor now
                                    if (rootConfig.storedKeys.size() > 0) {
                                        // The monitor rebuilds the view only when a watched value
                                        // differs from the stored template variable.
                                        AttributeMonitor.register(new AttributeMonitor(rootConfig.storedKeys, data -> {
                                            // checking for changes
                                            boolean change = false;
                                            // Example: templateVars holds name=Ann; incoming
                                            // name=Ann changes nothing, while name=Bo, or a key
                                            // absent from templateVars, is written back and marks
                                            // a change.
                                            for (String k : data.keySet()) {
                                                String stored = rootConfig.templateVars
                                                        .containsKey(k) ? rootConfig.templateVars.get(k) : null;
                                                @SuppressWarnings("ConstantConditions")
                                                boolean placeholderChanged = stored == null || !stored.equals(data.get(k));
                                                if (placeholderChanged) {
                                                    rootConfig.templateVars.put(k, data.get(k));
                                                    change = true;
                                                }
                                            }

                                            // Rebuilding once after all keys are compared gives a
                                            // single loadView per update, however many keys
                                            // changed.
                                            if (change) {
                                                loadView(rootConfig);
                                            }

                                        }));
                                    }

                                    // register the show event once
                                    if (!shownWidgetIds.contains(widget.widgetId)) {
                                        // The show event is sent after loadView has been posted,
                                        // with the widget id and the config's flow id; adding the
                                        // id afterwards stops re-renders and other instances with
                                        // the same id from sending it again.
                                        ApiRequests.sendFlowStepAction(widget.widgetId, rootConfig.flowId, null, "show",
                                                "", false, null);
                                        shownWidgetIds.add(widget.widgetId);
                                    }

                                });
                                break;
                        }
                    } else {
                        // no configuration exists for this element in the database
                        DebugHelper.log("No widget configured for " + elementId);
                        if (listener != null) {
                            listener.onWidgetReady(0, 0);
                        }
                    }

                }));
            }
        }
    }

    /**
     * Using this method, the SDK can be told to fetch and render a particular element
     *
     * @param elementId The machine-readable ID of the widget
     */

    public void setElementId(String elementId) {
        DebugHelper.log("setElementId called for " + elementId);
        // A new id re-runs the fetch; a result still pending for the old id is not displayed,
        // because loadView and renderStories compare the config's element id with this field.
        this.elementId = elementId;
        this.setTag(elementId);
        renderView();
    }

    /**
     * final, so subclasses cannot replace the stories path; the body is posted to the main looper
     * so the view changes run on the UI thread whichever thread calls this.
     */
    public final void renderStories(final StoriesWidget widget) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The stories view is built before the id check, so currentView changes even when
                // the view is then not shown.
                currentView = new StoriesRecyclerView(getContext(), widget);

                // Clearing happens before the match test, so a mismatched result still empties the
                // widget.
                PlotlineWidget.this.removeAllViews(); // clears all previous views
                if (widget.elementId != null && elementId != null && widget.elementId.equals(elementId)) {
                    // only add the view when the story's elementId matches this widget's elementId
                    PlotlineWidget.this.addView(currentView);

                    // apply the configured padding
                    int paddingTop = (int) DimensionUtils.dpToPx(widget.storiesConfig.style.padding[0]);
                    int paddingRight = (int) DimensionUtils.dpToPx(widget.storiesConfig.style.padding[1]);
                    int paddingBottom = (int) DimensionUtils.dpToPx(widget.storiesConfig.style.padding[2]);
                    int paddingLeft = (int) DimensionUtils.dpToPx(widget.storiesConfig.style.padding[3]);
                    // padding is read as top, right, bottom, left, while setPadding takes left,
                    // top, right, bottom; for [4, 8, 12, 16] the view gets 16 dp left, 4 top, 8
                    // right and 12 bottom, each converted to pixels.
                    currentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                    currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Same one-shot measurement as the placeholder: margins are added to
                            // the measured size, converted to dp and reported once.
                            currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) currentView.getLayoutParams();
                            int width = currentView.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                            int height = currentView.getHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                            int widthInDp = (int) DimensionUtils.pxToDp(width);
                            int heightInDp = (int) DimensionUtils.pxToDp(height);

                            DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);

                            // report the measured size in dp to the listener
                            if (listener != null) {
                                listener.onWidgetReady(widthInDp, heightInDp);
                            }
                        }
                    });
                } else {
                    // no view was added either because it does not exist or the Tag does not match
                    if (listener != null) {
                        listener.onWidgetReady(0, 0);
                    }
                }

            }
        });
    }

    /**
     * Using this method, the SDK can be told to render the fetched data onto the widget
     *
     * @param config The data to be rendered onto the widget
     */

    public void loadView(final ElementConfig config) {
        // loadView is called from the prefetch callback and from the attribute monitor, so each
        // call posts a fresh build to the main looper that replaces currentView and the children.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // construct the view based on the config
                currentView = FlowViewBuilder.buildRootView(getContext(), config,
                        (categoryId, targetId, actionGroup, action, platform, isExit, isOnlyLogic) -> {

                    // Each action group consumes its payload and sets action to null, so the click
                    // log below carries no payload; the one exception is REWARD with platform
                    // ANDROID, which keeps action for the log.
                    if (actionGroup != null) {
                        switch (actionGroup) {
                            case "IDENTIFY_USER":
                                if (action != null) {
                                    try {
                                        // The payload is a JSON object handed to
                                        // Plotline.identify; a parse error is printed and the user
                                        // is not identified.
                                        JSONObject identifyData = new JSONObject(action);
                                        Plotline.identify(identifyData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "REQUEST_PUSH_PERMISSION":
                                if (action != null) {
                                    try {
                                        // The payload only acts as a trigger here; its content is
                                        // not read.
                                        PlotlinePush.requestPushPermission(Track.findActivity(getContext()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "REDIRECT":
                                // Only ANDROID-targeted redirects run: the payload is parsed as a
                                // URI and opened with ACTION_VIEW from the hosting activity; a
                                // missing activity or handler is printed and ignored.
                                if (action != null && platform.equals("ANDROID")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(action));
                                        Activity activity =
                                                Track.findActivity(getContext());
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "TRACK_EVENT":
                                if (action != null) {
                                    try {
                                        JSONObject trackData = new JSONObject(action);
                                        // eventName is required, so a payload without it throws
                                        // and no event is tracked; properties default to an empty
                                        // object.
                                        String eventName = trackData.getString("eventName");
                                        JSONObject properties = trackData.has("properties")
                                                ? trackData
                                                .getJSONObject("properties") : new JSONObject();
                                        Plotline.track(eventName, properties);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "COPY_TEXT":
                                if (action != null) {
                                    try {
                                        // copyText is placed on the clipboard under the label
                                        // Plotline, then copyToast is shown as a long toast; if
                                        // copyToast is missing the text is still copied but no
                                        // toast appears.
                                        JSONObject copyData = new JSONObject(action);
                                        Activity activity =
                                                Track.findActivity(getContext());
                                        ClipboardManager clipboard =
                                                (ClipboardManager) activity.getSystemService(Context
                                                        .CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", copyData
                                                .getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, copyData.getString("copyToast"),
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "REDIRECT_TO_SETTINGS":
                                if (action != null) {
                                    try {
                                        // As in the push permission case, the payload content is
                                        // not read.
                                        PlotlinePush
                                                .redirectToSettings(Track.findActivity(getContext()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "CALLBACK":
                                // Every key of the JSON payload is copied into a string map for
                                // the app's redirect listener; with no listener registered nothing
                                // happens locally.
                                if (action != null && platform.equals("ANDROID")) {
                                    try {
                                        JSONObject redirectKeys = new JSONObject(action);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> redirectMap = new HashMap<>();
                                            Iterator<String> keysIterator = redirectKeys.keys();
                                            while (keysIterator.hasNext()) {
                                                String key = keysIterator.next();
                                                redirectMap.put(key, redirectKeys.getString(key));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(redirectMap);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                action = null;
                                break;
                            case "REWARD":
                                // Breaking out before action = null is what keeps the reward
                                // payload for the click log; a reward for another platform is
                                // cleared like the other groups.
                                if (action != null && platform.equals("ANDROID")) {
                                    // the reward payload is kept and reported with the click
                                    break;
                                }
                                action = null;
                                break;
                            // Unknown action groups do nothing locally but are still logged as
                            // clicks, without a payload.
                            default:
                                action = null;
                        }
                    }

                    // Clicks without an action group are neither handled nor logged; the exit flag
                    // is true only for END and REDIRECTANDEND.
                    if (actionGroup != null) {
                        // log the click response
                        ApiRequests.sendFlowStepAction(widgetId == null ? "" : widgetId, config.flowId,
                                null, "click", targetId,
                                actionGroup.equals("END") || actionGroup.equals("REDIRECTANDEND"), action);
                    }
                });

                // A null build reports 0 by 0 and returns before removeAllViews, so the previous
                // content remains on screen.
                if (currentView == null) {
                    // no view was built from the config
                    if (listener != null) {
                        listener.onWidgetReady(0, 0);
                    }
                    return;
                }

                PlotlineWidget.this.removeAllViews(); // clears all previous views
                // This guards against configs for another element, for example after setElementId
                // changed elementId while this post was queued; the widget is left empty and
                // reports 0 by 0.
                if (config == null || config.elementId == null || elementId == null || !config.elementId
                        .equals(elementId)) {
                    // there is no configuration for this event, or the config does not match
                    if (listener != null) {
                        listener.onWidgetReady(0, 0);
                    }
                    return;
                }

                PlotlineWidget.this.addView(currentView);

                // we defer the height change calculations until the flow is added to the view hierarchy
                currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // One-shot as in the other paths; each rebuild from the attribute monitor
                        // adds a new layout listener, so the listener hears the size again after
                        // every rebuild.
                        currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) currentView.getLayoutParams();
                        int width = currentView.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                        int height = currentView.getHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                        int widthInDp = (int) DimensionUtils.pxToDp(width);
                        int heightInDp = (int) DimensionUtils.pxToDp(height);

                        DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);

                        // report the measured size in dp to the listener
                        if (listener != null) {
                            listener.onWidgetReady(widthInDp, heightInDp);
                        }
                    }
                });

            }
        });
    }

    /**
     * Only stores the listener; it takes effect for reports made after this call, including layout
     * callbacks still pending from an earlier render.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener listener) {
        this.listener = listener;
    }

}
