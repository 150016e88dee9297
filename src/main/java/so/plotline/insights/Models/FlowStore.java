package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;
import so.plotline.insights.ViewFinder;

/**
 * The flows of the config and the steps the server sent for them. One flow at a time is active:
 * its ids go with every step action, and its step either shows at once or, when it is placed on
 * an element, waits as the active step until the page inspection finds that element.
 * Built inside Plotline's constructor, so nothing here may call Plotline.getInstance() on creation.
 */
public class FlowStore {
    /**
     * Config flows by id, plus bare flows made for steps the server sends for ids not in the
     * config.
     */
    public Map<String, Flow> flows = new ConcurrentHashMap<>();
    public Map<String, Set<String>> eventToFlowIds = new HashMap<>();
    public Map<String, Set<String>> pageFlowIds = new HashMap<>();
    /** The active flow's id, and its journey id (null outside a journey). */
    public String flowId;
    public String journeyId;
    public ElementConfig activeStep;

    public final ViewFinder.FlowActionListener actionListener = new ViewFinder.FlowActionListener() {
        @Override
        public void onFlowDone(String elementConfigTriggerId) {
            // Posted, so the next step starts after the action handler has released studyShown.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Reads flowId when the post runs, so the flow that is active then continues.
                Flow flow = flows.get(flowId);
                if (flow != null && !flow.steps.isEmpty()) {
                    startStep(null, flow);
                }
            });
        }

        @Override
        public void onFlowSkip(String elementConfigTriggerId, String skipReason) {
            // Drops the active flow's remaining steps; the flow itself stays in flows.
            clearFlow(flowId);
        }

        @Override
        public void onFlowShown(String elementConfigTriggerId) {
            Flow flow = flows.get(flowId);
            if (flow != null) {
                flow.shown = true;
            }
            // Sent with the active flow and journey ids, not ones from the step.
            ApiRequests.sendFlowStepAction(flowId, elementConfigTriggerId, journeyId, "show", "", false, null);
            Plotline.getInstance().incrementSessionCount();
        }
    };

    public void load(JSONArray flowsJson) {
        // Built apart and swapped in at the end, so the old maps stay whole until the new ones are
        // complete. A flow that fails to parse is left out.
        Map<String, Flow> flows = new ConcurrentHashMap<>();
        Map<String, Set<String>> eventToFlowIds = new HashMap<>();
        Map<String, Set<String>> pageFlowIds = new HashMap<>();
        for (JSONObject json : PlotlineUtils.toJsonObjectList(flowsJson)) {
            try {
                Flow flow = new Flow(json);
                flows.put(flow.id, flow);
                index(flow, eventToFlowIds, pageFlowIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // New Flow objects replace the old ones, so any steps stored for the previous flows are
        // dropped.
        this.flows = flows;
        this.eventToFlowIds = eventToFlowIds;
        this.pageFlowIds = pageFlowIds;
    }

    /**
     * Flows with an element are looked for on their trigger page. Event flows, and page flows with
     * conditions (trackPage tracks the page as an event), go to the server when their trigger or an
     * entrance event is tracked; page flows without conditions are offered by the page inspection.
     */
    public static void index(Flow flow, Map<String, Set<String>> eventToFlowIds, Map<String, Set<String>> pageFlowIds) {
        if (!flow.elementId.isEmpty()) {
            // Any flow with an element goes to pageFlowIds under its trigger, whatever its
            // triggerType.
            pageFlowIds.computeIfAbsent((String) flow.trigger, k -> new HashSet<>()).add(flow.id);
        } else if (!flow.triggerType.equals("PAGE") || !flow.conditions.isEmpty()) {
            eventToFlowIds.computeIfAbsent((String) flow.trigger, k -> new HashSet<>()).add(flow.id);
        }
        // Entrance events are indexed for every kind of flow, on top of its trigger.
        for (String event : flow.entranceEvents) {
            eventToFlowIds.computeIfAbsent(event, k -> new HashSet<>()).add(flow.id);
        }
    }

    /**
     * Stores the steps the server sent for a trigger; the check that follows starts them.
     */
    public void addFlow(String flowId, String journeyId, JSONArray flowSteps) {
        // Steps for an id not in the config get a bare flow with no trigger or entrance events.
        Flow flow = flows.get(flowId);
        if (flow == null) {
            flow = new Flow(flowId);
            flows.put(flowId, flow);
        }
        flow.journeyId = journeyId;
        List<ElementConfig> steps = new ArrayList<>();
        for (JSONObject json : PlotlineUtils.toJsonObjectList(flowSteps)) {
            ElementConfig step = new ElementConfig(json);
            // Every step gets this flow's id, whatever its own JSON said.
            step.flowId = flowId;
            steps.add(step);
        }
        // Replaces the flow's steps; any steps it still had are dropped.
        flow.steps = steps;
        flow.triggered = true;
    }

    /**
     * Stores the next flows of journeys. Each waits for its own trigger (asked of the server, which
     * then sends its steps again) or starts here on one of its entrance events.
     */
    public void addFlows(JSONArray flowObjects) {
        for (JSONObject json : PlotlineUtils.toJsonObjectList(flowObjects)) {
            try {
                String id = json.getString("flowId");
                // A flow already known keeps its config; only its journey and steps are replaced.
                if (!flows.containsKey(id)) {
                    Flow flow = new Flow(json);
                    flows.put(id, flow);
                    index(flow, eventToFlowIds, pageFlowIds);
                }
                JSONArray steps = json.optJSONArray("flowSteps");
                // A missing flowSteps gives the flow no steps; a missing journeyId leaves it
                // outside a journey.
                addFlow(id, json.has("journeyId") ? json.getString("journeyId") : null, steps != null ? steps : new JSONArray());
                // Set back to false after addFlow, so these steps start only on an entrance event,
                // and the flow stays eligible for a server trigger.
                flows.get(id).triggered = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearFlow(String flowId) {
        Flow flow = flows.get(flowId);
        if (flow != null) {
            flow.steps = new ArrayList<>();
        }
        // Only the active flow's waiting step is dropped; clearing another flow leaves activeStep
        // alone.
        if (flowId.equals(this.flowId)) {
            activeStep = null;
        }
    }

    /**
     * Starts the first flow with steps that the server triggered, or that has one of the tracked
     * events among its entrance events, and whose next step may show on the current page.
     */
    public void checkFlows(Context context, Set<String> events, boolean fromFailedImpression) {
        Plotline plotline = Plotline.getInstance();
        // Nothing starts while flows are disabled or a study is showing.
        if (!plotline.getShouldEnableFlows() || plotline.getStudyShown()) {
            return;
        }
        // ConcurrentHashMap iteration order is unspecified, so "first" is not config order.
        for (Flow flow : flows.values()) {
            if (flow.steps.isEmpty()) {
                continue;
            }
            // An untriggered flow needs one of its entrance events among the tracked ones; null
            // events matches none.
            if (!flow.triggered && (events == null || Collections.disjoint(flow.entranceEvents, events))) {
                continue;
            }
            // Only the next step's pages are checked; an empty list means any page.
            List<String> pages = flow.steps.get(0).pages;
            if (!pages.isEmpty() && !pages.contains(plotline.getCurrentPage())) {
                continue;
            }
            startStep(context, flow);
            return;
        }
    }

    /**
     * Takes the flow's next step off its list and makes the flow active.
     */
    public void startStep(Context context, Flow flow) {
        // The step leaves the list before it shows, so each call moves on to the next step.
        ElementConfig step = flow.steps.remove(0);
        flowId = flow.id;
        journeyId = flow.journeyId;
        activeStep = step;
        // A step placed on an element waits as activeStep until the page inspection finds the
        // element; one without an element shows now.
        if (step.elementId.isEmpty()) {
            updateActiveFlow(context, null, false);
        }
    }

    public Flow getFlow(String flowId) {
        return flows.get(flowId);
    }

    public ElementConfig getActiveStep() {
        return activeStep;
    }

    /**
     * Shows the active step, now that its element is on the page or it has none.
     */
    public void updateActiveFlow(Context context, ElementConfig step, boolean fromFailedImpression) {
        ElementConfig pendingStep = activeStep;
        // Cleared before showing, so a waiting step is shown at most once even if this is called
        // again.
        activeStep = null;
        if (pendingStep == null) {
            return;
        }
        Activity activity = Track.getActiveActivity(context);
        // With no active activity the step is not shown, and since activeStep is already null it
        // is dropped.
        if (activity != null) {
            ViewFinder.showFlow(activity, pendingStep, actionListener);
        }
    }
}
