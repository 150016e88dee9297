package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stories part of a widget; style and config are the same StoryConfig. The stories list is
 * sorted and filtered in place by its readers.
 */
public class StoriesData {
    public boolean enabled;
    public List<Story> stories = new ArrayList<>();
    public StoryConfig style;
    public StoryConfig config;

    public StoriesData(JSONObject json) throws JSONException {
        enabled = json.optBoolean("enabled");
        JSONArray storiesJson = json.optJSONArray("stories");
        // A missing "stories" leaves the list empty; an entry that is not an object throws and
        // fails the whole widget.
        for (int i = 0; storiesJson != null && i < storiesJson.length(); i++) {
            stories.add(new Story(storiesJson.getJSONObject(i)));
        }
        JSONObject styleJson = json.optJSONObject("style");
        // One object under two names, so a change through either field shows in both; a missing
        // "style" parses as empty.
        style = config = new StoryConfig(styleJson != null ? styleJson : new JSONObject());
    }
}
