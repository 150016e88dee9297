package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the config's "widgets" array. storiesData, storiesConfig and properties are the
 * same StoriesData, never null; config and elementConfig are the same ElementConfig, null when the
 * entry has no "config".
 */
public class StoriesWidget {
    public String widgetId;
    public String elementId;
    public String pageId;
    public String type;
    public boolean hidden;
    public long cacheDuration;
    public StoriesData storiesData;
    public StoriesData storiesConfig;
    public StoriesData properties;
    public ElementConfig config;
    public ElementConfig elementConfig;

    public StoriesWidget(JSONObject json) throws JSONException {
        widgetId = json.optString("widgetId");
        elementId = json.optString("elementId");
        pageId = json.optString("pageId");
        type = json.optString("type");
        hidden = json.optBoolean("hidden");
        cacheDuration = json.optLong("cacheDuration");
        JSONObject propertiesJson = json.optJSONObject("properties");
        // A missing "properties" still builds StoriesData from an empty object, so these fields
        // are never null.
        storiesData = storiesConfig = properties = new StoriesData(propertiesJson != null ? propertiesJson : new JSONObject());
        if (json.has("config")) {
            // Throws when "config" is present but not an object, which fails the whole widget.
            config = elementConfig = new ElementConfig(json.getJSONObject("config"));
        }
    }
}
