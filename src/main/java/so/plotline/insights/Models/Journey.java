package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A journey from the config; the server hands out its flows one at a time as "nextFlow".
 */
public class Journey extends Campaign {
    public Journey(JSONObject json) throws JSONException {
        // Journeys use the type "JOURNEY" and the "journeyId" key.
        super("JOURNEY", "journeyId", json);
    }
}
