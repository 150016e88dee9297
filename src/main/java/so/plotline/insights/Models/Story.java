package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One story of a stories widget. id and storyId both hold the server id; clientId is the id a host
 * app passes to Plotline.showStory.
 */
public class Story {
    public String id;
    public String storyId;
    public String clientId;
    public String title;
    public String thumbnailUrl;
    public String backgroundUrl;
    public boolean pinned;
    public List<Slide> slides = new ArrayList<>();

    public Story(JSONObject json) throws JSONException {
        // Both fields hold the one string from "storyId".
        id = storyId = json.optString("storyId");
        clientId = json.optString("clientId");
        title = json.optString("title");
        thumbnailUrl = json.optString("thumbnailUrl");
        backgroundUrl = json.optString("backgroundUrl");
        pinned = json.optBoolean("pinned");
        JSONArray slidesJson = json.optJSONArray("slides");
        // A slide entry that is not an object throws and fails the whole story.
        for (int i = 0; slidesJson != null && i < slidesJson.length(); i++) {
            slides.add(new Slide(slidesJson.getJSONObject(i)));
        }
    }
}
