package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A study from the config; its questions arrive with the trigger response.
 */
public class Study extends Campaign {
    /** Study tags, sent with "Plotline Study Shown" and "Plotline Study Completed". */
    public JSONObject labels;

    public Study(JSONObject json) throws JSONException {
        // Studies use the type "STUDY" and the "studyId" key.
        super("STUDY", "studyId", json);
    }
}
