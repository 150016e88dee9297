package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * The outcome of an API call: onSuccess with its result, or onFailure.
 */
public interface ResultCallback {
    void onSuccess(JSONObject result);

    /**
     * No cause is passed; callers learn only that the call failed.
     */
    void onFailure();
}
