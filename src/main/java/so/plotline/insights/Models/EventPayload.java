package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One tracked event as queued for the batch uploader. Events without properties get an empty
 * object, so the stored properties are always a JSON object.
 */
public class EventPayload {
    public String eventName;
    public JSONObject properties;

    public EventPayload(JSONObject trackEvent) {
        // "" when the event has no name.
        eventName = trackEvent.optString("eventName");
        // A properties value that is not an object is replaced by an empty object as well.
        properties = trackEvent.optJSONObject("properties");
        if (properties == null) {
            properties = new JSONObject();
        }
    }
}
