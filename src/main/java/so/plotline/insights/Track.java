/*
 * Routes each tracked app event through the SDK. Before initialization the event is only buffered.
 * After initialization it is widened with matching composite events, checked against flows,
 * uploaded as a metric, and run as a local TrackEventAction. The studies, flows and journeys keyed
 * to the widened event set are then checked for eligibility asynchronously. Eligible campaigns go
 * to the server, and the response is acted on by campaign type. Shared state lives in the Plotline
 * singleton and its flow, study and journey stores, and study modals appear only over an activity
 * that is started or resumed.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.TrackEventAction;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.StoryMediaLoader;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.EventPayload;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Journey;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Modal.StudyModalDialog;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.CompositeEventMatcher;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

public class Track {

    /**
     * The context may be null. When it is, any study shown later is placed on the activity
     * Plotline last recorded as resumed.
     */
    public static void trackEventInContext(String event_name, JSONObject event_properties, Context context){

        // Properties are normalized before the initialization branch, so the buffered pre-init
        // copy and the live path carry the same object.
        event_properties = PlotlineUtils.withoutLongValues(event_properties);

        // Until initialization the event is queued and nothing else runs: no upload, no flow check
        // and no campaign lookup.
        if(!Plotline.getInstance().getInitialized()){
            Plotline.getInstance().addPreInitEvent(event_name, event_properties);
            return;
        }

        // The set starts with the raw name and gains composite matches below. Because it is a set,
        // a composite that shares the raw event's name collapses into one entry.
        Set<String> events = new HashSet<>();
        events.add(event_name);

        // track attributes events
        if (Plotline.getInstance().shouldRegisterAttributesEvents() && !Plotline.getInstance().getEvents().contains(event_name)){
            ArrayList<String> event_keys = new ArrayList<>();
            if (event_properties != null) {
                Iterator<String> it = event_properties.keys();
                while(it.hasNext()){
                    event_keys.add(it.next());
                }
            }
            ApiRequests.trackEvent(event_name, event_keys, null, null);
        }

        // Check if there are composite events to track
        if (event_properties != null && Plotline.getInstance().getCompositeCodeEventsMap().size() > 0){
            // find all code-defined composite events that use this event
            ArrayList<JSONObject> composite_events = Plotline.getInstance().getCompositeCodeEventsMap().get(event_name);

            if (composite_events != null && composite_events.size() > 0){
                // Only composite definitions registered under this exact event name are evaluated
                // against its properties.
                Set<String> matched_events = CompositeEventMatcher.match(composite_events, event_properties);
                events.addAll(matched_events);
            }
        }

        // Retrieve and check flow eligibility
        Plotline.getInstance().getFlowStore().checkFlows(context, events, false);

        // Track events
        String metric_type = Plotline.getInstance().getMetricEventsType();
        // The upload block also runs when the type is neither ALL nor SELECTED, as long as some
        // metric events are configured; in that case only those listed events are sent.
        if (metric_type.equals("ALL") || metric_type.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0){
            JSONArray event_list = new JSONArray();

            try {
                for (String e : events){
                    JSONObject track_event = new JSONObject();
                    track_event.put("eventName", e);

                    // pass the event_properties to only one event, otherwise all are populated with the same values
                    if (event_properties != null && event_name.equals(e)){
                        track_event.put("properties", event_properties);
                    }

                    // A listed metric event is batched for an immediate sendEvents call. Other
                    // events are queued for batch upload under ALL, queued under SELECTED only if
                    // stored, and otherwise dropped. Example: events {purchase, big_purchase},
                    // type SELECTED, metric list {purchase}, stored {big_purchase} gives purchase
                    // sent now and big_purchase queued.
                    if (Plotline.getInstance().getMetricEvents().contains(e)){
                        event_list.put(track_event);
                    } else if (metric_type.equals("ALL")) {
                        EventPayload eventPayload = new EventPayload(track_event);
                        EventsBatchUploader.queueEvent(eventPayload);
                    } else if (metric_type.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(e)) {
                        EventPayload eventPayload = new EventPayload(track_event);
                        EventsBatchUploader.queueEvent(eventPayload);
                    }
                }
            } catch (JSONException e) {
                // A put failure ends the loop early, but entries already added to event_list are
                // still sent below.
                e.printStackTrace();
            }

            if (event_list.length() > 0){
                ApiRequests.sendEvents(event_list, null);
            }
        }

        // The local action receives both the raw name and the widened set, so composite events are
        // also seen by that task.
        TrackEventAction anEvent = new TrackEventAction(event_name, events, event_properties);
        TaskRunner.execute(anEvent);

        // Study ids are unioned across every event in the widened set. A study reachable from two
        // events is collected once.
        Set<String> study_ids = new HashSet<>();
        for (String e : events) {
            if (!Plotline.getInstance().getStudyStore().eventToStudyIds.containsKey(e)) {
                continue;
            }
            Set<String> studies = Plotline.getInstance().getStudyStore().eventToStudyIds.get(e);
            if (studies != null) {
                study_ids.addAll(studies);
            }
        }

        // Flow ids are gathered the same way as study ids from the flow store's event index.
        Set<String> flow_ids = new HashSet<>();
        for (String e : events) {
            if (!Plotline.getInstance().getFlowStore().eventToFlowIds.containsKey(e)) {
                continue;
            }
            Set<String> flows = Plotline.getInstance().getFlowStore().eventToFlowIds.get(e);
            if (flows != null) {
                flow_ids.addAll(flows);
            }
        }

        // Journey ids are gathered the same way from the journey store's event index.
        Set<String> journey_ids = new HashSet<>();
        for (String e : events) {
            if (!Plotline.getInstance().getJourneyStore().eventToJourneyIds.containsKey(e)) {
                continue;
            }
            Set<String> journeys = Plotline.getInstance().getJourneyStore().eventToJourneyIds.get(e);
            if (journeys != null) {
                journey_ids.addAll(journeys);
            }
        }

        // Candidates are grouped as flows, then studies, then journeys. Within each group the
        // order follows HashSet iteration, which is not defined.
        List<Campaign> campaigns = new ArrayList<>();

        // only flows without entrance events
        if (flow_ids.size() > 0) {
            for (String fid : flow_ids) {
                Flow flow = Plotline.getInstance().getFlowStore().flows.get(fid);
                if (flow == null) {
                    continue;
                }
                // Flows that declare entrance events are excluded, so only entrance-free flows
                // enter the eligibility check.
                if (flow.entranceEvents.isEmpty()) {
                    campaigns.add(flow);
                }
            }
        }

        if (study_ids.size() > 0) {
            for (String sid : study_ids) {
                Study study = Plotline.getInstance().getStudyStore().studies.get(sid);
                // An id indexed by an event but missing from the store is skipped rather than
                // failing the whole lookup.
                if (study == null) {
                    continue;
                }
                campaigns.add(study);
            }
        }

        if (journey_ids.size() > 0) {
            for (String jid : journey_ids) {
                Journey journey = Plotline.getInstance().getJourneyStore().journeys.get(jid);
                if (journey == null) {
                    continue;
                }
                campaigns.add(journey);
            }
        }

        // All three campaign kinds go through one eligibility pass with the original name, the
        // widened set and the properties.
        checkEligibility(campaigns, event_name, events, event_properties, context);
    }

    /**
     * Does nothing for an empty list. The eligibility result arrives through a callback, and
     * triggering starts only if at least one campaign is eligible. Exceptions thrown while
     * triggering are caught inside the callback so they do not escape it.
     */
    public static void checkEligibility(List<Campaign> campaigns, String eventName, Set<String> events, JSONObject eventProperties, Context context){
        if (campaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaigns.size() + " campaigns");
            Campaign.checkEligibility(campaigns, (eligibles, ineligibleNotes) -> {
                if (eligibles.size() == 0) {
                    return;
                }
                try {
                    DebugHelper.log("Campaign Trigger start with " + eligibles.size() + " campaigns");
                    triggerCampaigns(eligibles, eventName, events, eventProperties, context, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Filters by session limit, posts the survivors to the server, and applies the single
     * response. The fromFailedImpression flag is only forwarded to the flow store's re-check.
     */
    public static void triggerCampaigns(List<Campaign> campaigns, String eventName, Set<String> events, JSONObject eventProperties, Context context, boolean fromFailedImpression) {
        if (campaigns.isEmpty()) {
            return;
        }

        // Once the session limit is exceeded, only campaigns flagged ignoreSessionLimit survive.
        // Example: three candidates with one flagged are sent as a single campaign.
        if (Plotline.getInstance().hasExceededFlowsLimit()) {
            DebugHelper.log("Exceeded Session Campaign Limit");
            // keep only campaigns that may still show past the session limit
            List<Campaign> filtered = new ArrayList<>();
            for (Campaign campaign: campaigns) {
                if (campaign.ignoreSessionLimit) {
                    filtered.add(campaign);
                }
            }
            campaigns = filtered;
        }

        // This second empty check matters after filtering, so a fully filtered list makes no
        // network call.
        if (campaigns.isEmpty()) {
            return;
        }

        // A JSONException anywhere in this handler abandons the remaining steps, including the
        // type-specific display.
        ApiRequests.triggerFlows(campaigns, eventName, eventProperties, (resp) -> {
            try {
                JSONObject data = resp.getJSONObject("data");
                String type = data.getString("campaignType");
                DebugHelper.log("Campaign trigger response received with " + type);

                // Control-group assignments are handled before the type switch, whatever campaign
                // type the server chose. Each unentered journey is tracked as an event carrying
                // its journeyId.
                if(data.has("newJourneysNotEntered")){
                    JSONArray control_group_journeys = data.getJSONArray("newJourneysNotEntered");
                    for (int i=0; i<control_group_journeys.length(); i++) {
                        JSONObject control_group_properties = new JSONObject();
                        control_group_properties.put("journeyId", control_group_journeys.getString(i));
                        PlotlineUtils.trackEvent("Plotline Control Group Assigned", control_group_properties, null);
                    }
                }

                // Each flow held back from display is reported to the server individually.
                if(data.has("newFlowsNotShown")){
                    JSONArray control_group_flows = data.getJSONArray("newFlowsNotShown");
                    for (int i=0; i<control_group_flows.length(); i++) {
                        ApiRequests.assignControlGroup(control_group_flows.getString(i));
                    }
                }

                // A campaignType other than these three is ignored after the control-group
                // handling above.
                switch(type){
                    case "FLOW":
                        JSONObject flowData = data.getJSONObject("flowData");
                        String flow_id = flowData.getString("flowId");
                        String jid = null;
                        // When the flow belongs to a journey, any stored copy is cleared before
                        // the new steps are added under the same id.
                        if (flowData.has("journeyId")){
                            jid = flowData.getString("journeyId");
                            Plotline.getInstance().getFlowStore().clearFlow(flow_id);
                        }
                        JSONArray flow_steps = flowData.getJSONArray("flowSteps");
                        Plotline.getInstance().getFlowStore().addFlow(flow_id, jid, flow_steps);
                        // The flows are re-checked with the same event set so the freshly added
                        // flow can react to the event that triggered it.
                        Plotline.getInstance().getFlowStore().checkFlows(context, events, fromFailedImpression);

                        // add labels if present
                        if (flowData.has("labels")) {
                            // Labels are attached after addFlow because the Flow object exists in
                            // the store only from then on.
                            Flow flow = Plotline.getInstance().getFlowStore().flows.get(flow_id);
                            if (flow != null) {
                                flow.properties = flowData.getJSONObject("labels");
                            }
                        }
                        break;
                    case "JOURNEY":
                        JSONObject journeyData = data.getJSONObject("journeyData");
                        // A journey response carries its next flow. The journey is entered first,
                        // then the flow is added through addFlows wrapped in a one-element array,
                        // with no re-check here.
                        JSONObject nextFlow = journeyData.getJSONObject("nextFlow");

                        String journeyId = nextFlow.getString("journeyId");
                        Plotline.getInstance().getJourneyStore().enterJourney(journeyId);

                        JSONArray single_flow = new JSONArray();
                        single_flow.put(nextFlow);

                        Plotline.getInstance().getFlowStore().addFlows(single_flow);
                        break;
                    case "STUDY":
                        JSONObject studyData = data.getJSONObject("studyData");
                        String study_id = studyData.getString("studyId");
                        // getBoolean and getInt throw if a field is absent, which drops the whole
                        // study response. The thank-you text is read only when the screen is
                        // enabled; otherwise the fixed default is used.
                        Boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                        String thankYouMessage = showThankYouScreen? studyData.getString("thankYouScreenText"): "Thanks for your input!";

                        List<AnchorNode> surveyStories = AnchorNode.fromJsonArray(studyData.getJSONArray("questions"));
                        // A study with no parsable questions is abandoned without being shown.
                        if (surveyStories.size() == 0) {
                            return;
                        }

                        Boolean hidePlotline = false;
                        // hidePlotline stays false unless the field is present and true.
                        if (studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline")) {
                            hidePlotline = true;
                        }

                        // The delay value is required and is passed unchanged to DelayedTask.
                        Integer delay = studyData.getInt("delay");

                        // add labels if present
                        if (studyData.has("labels")) {
                            Study study = Plotline.getInstance().getStudyStore().studies.get(study_id);
                            if (study != null) {
                                study.labels = studyData.getJSONObject("labels");
                            }
                        }

                        // An effectively final copy lets the delayed lambda capture hidePlotline.
                        Boolean finalHidePlotline = hidePlotline;
                        TaskRunner.execute(new DelayedTask(() -> {
                            // The activity is resolved when the delay ends, not when the response
                            // arrives, so a screen change during the delay decides where the modal
                            // goes.
                            Activity active_activity = getActiveActivity(context);
                            if (active_activity != null){
                                // The studyShown flag lets only one study modal through. It is set
                                // right after creation, before media loading, so a second study
                                // arriving during prefetch is refused. The session count rises
                                // before creation, even if creation then throws.
                                if(!Plotline.getInstance().getStudyShown()){
                                    Plotline.getInstance().incrementSessionCount();

                                    try {
                                        StudyModalDialog modal = StudyModalDialog.create(active_activity, study_id, surveyStories, showThankYouScreen, thankYouMessage, finalHidePlotline);
                                        Plotline.getInstance().setStudyShown(true);

                                        // The modal is shown only after its assets are prefetched.
                                        // The Study Shown event follows show and carries the
                                        // study's labels when the study is in the store, or null
                                        // otherwise.
                                        StoryMediaLoader.prefetchModalAssets(active_activity, surveyStories, () -> {
                                            try {
                                                modal.show();

                                                Study study = Plotline.getInstance().getStudyStore().studies.get(study_id);
                                                JSONObject study_labels = (study != null) ? study.labels : null;
                                                JSONObject study_shown_properties = new JSONObject();
                                                study_shown_properties.put("studyId", study_id);
                                                PlotlineUtils.trackEvent("Plotline Study Shown", study_shown_properties, study_labels);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, delay));

                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Convenience entry with no properties and no context; studies then use the recorded resumed
     * activity.
     */
    public static void trackEvent(String event_name){
        trackEventInContext(event_name, null, null);
    }

    /**
     * Same as trackEvent, but the properties also pass through normalization and composite
     * matching.
     */
    public static void trackEventWithProperties(String event_name, JSONObject event_properties){
        trackEventInContext(event_name, event_properties, null);
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until an Activity appears. It returns
     * null for a null context or for a chain that ends in a non-wrapper context.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * With no context, the activity Plotline recorded as resumed is unwrapped instead.
     */
    public static Activity getActiveActivity(Context context) {
        Activity active_activity = null;

        if (context != null) {
            // if context is provided, find activity of that context
            active_activity = findActivity(context);
        } else {
            // if no context provided, find currently resumed activity from Application
            active_activity = findActivity(Plotline.getInstance().getResumedActivity());
        }

        // Only FragmentActivity instances are checked for lifecycle state and rejected unless
        // STARTED or RESUMED. Other activities are returned without a lifecycle check.
        if (active_activity != null && active_activity instanceof FragmentActivity) {
            if (((FragmentActivity) active_activity).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED
            && ((FragmentActivity) active_activity).getLifecycle().getCurrentState() != Lifecycle.State.STARTED) {
                active_activity = null;
            }
        }

        return active_activity;
    }
}
