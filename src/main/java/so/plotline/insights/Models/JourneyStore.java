package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.PlotlineUtils;

/**
 * The journeys of the config, by id and by the event that starts them, and the journeys the user
 * has entered in this process (the decision task asks the server about those again).
 */
public class JourneyStore {
    public Map<String, Journey> journeys = new HashMap<>();
    public Map<String, Set<String>> eventToJourneyIds = new HashMap<>();
    /**
     * A concurrent set, so ids can be added while another thread iterates it.
     */
    public Set<String> enteredJourneyIds = ConcurrentHashMap.newKeySet();

    public void load(JSONArray journeysJson) {
        // Built in locals and assigned at the end, so readers see either the old maps or the new
        // ones, never a partial load.
        Map<String, Journey> journeys = new HashMap<>();
        Map<String, Set<String>> eventToJourneyIds = new HashMap<>();
        for (JSONObject json : PlotlineUtils.toJsonObjectList(journeysJson)) {
            try {
                Journey journey = new Journey(json);
                journeys.put(journey.id, journey);
                // An entry without "trigger" throws here after it was stored by id, so it can be
                // found but no event starts it.
                eventToJourneyIds.computeIfAbsent(json.getString("trigger"), k -> new HashSet<>()).add(journey.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.journeys = journeys;
        this.eventToJourneyIds = eventToJourneyIds;
    }

    public void enterJourney(String journeyId) {
        enteredJourneyIds.add(journeyId);
    }
}
