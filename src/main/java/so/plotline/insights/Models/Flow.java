package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.PlotlineUtils;

/**
 * A flow: its trigger from the config and, once the server has sent them, the steps still to show.
 * Its trigger is an event name, or with triggerType "PAGE" a page name ("a:Home"); a flow with an
 * elementId starts when that element is found on the trigger page.
 */
public class Flow extends Campaign {
    public String journeyId;
    /** Events that start the stored steps here on the device, without asking the server. */
    public List<String> entranceEvents = new ArrayList<>();
    /** Flow tags, sent with the flow's analytics events. */
    public JSONObject properties;
    /**
     * Both are "" when absent; FlowStore.index treats an empty elementId as "no element".
     */
    public String elementId = "";
    public String fragmentId = "";
    public JSONArray positionConfig;
    public String triggerType = "";
    public List<?> conditions = new ArrayList<>();
    /**
     * Parsed with getString but typed Object; FlowStore casts it back to String. Null when there
     * is no trigger key.
     */
    public Object trigger;
    /** Steps not yet started. */
    public List<ElementConfig> steps = new ArrayList<>();
    /** The server sent the steps for a trigger (not ahead, as a journey's next flow). */
    public boolean triggered;
    /** A step of this flow was shown in this session. */
    public boolean shown;

    public Flow(String id) {
        // A bare flow has no trigger or entrance events and an empty triggerType, so it never
        // counts as a PAGE flow.
        super("FLOW", id);
    }

    public Flow(JSONObject json) throws JSONException {
        super("FLOW", "flowId", json);
        entranceEvents = PlotlineUtils.toStringList(json.optJSONArray("entranceEvents"));
        // Read from the "labels" key; null when absent.
        properties = json.optJSONObject("labels");
        elementId = json.optString("elementId", "");
        fragmentId = json.optString("fragmentId", "");
        positionConfig = json.optJSONArray("positionConfig");
        triggerType = json.optString("triggerType", "");
        conditions = PlotlineUtils.toJsonObjectList(json.optJSONArray("conditions"));
        trigger = json.has("trigger") ? json.getString("trigger") : null;
    }
}
