package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * State of a REWARD node: url is the reward id its callback is registered under, and loaded turns
 * true once the reward is claimed.
 */
public class MediaAsset {
    public String url;
    public boolean loaded;

    public MediaAsset(JSONObject json) {
        url = json.optString("url", "");
        // A missing "loaded" reads as false, so the reward counts as not yet claimed.
        loaded = json.optBoolean("loaded");
    }
}
