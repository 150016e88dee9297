package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives the JSON of a successful API response.
 */
public interface JsonCallback {
    /**
     * There is no failure method; only a successful response reaches this.
     */
    void onSuccess(JSONObject json);
}
