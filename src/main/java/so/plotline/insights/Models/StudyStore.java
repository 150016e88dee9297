package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.PlotlineUtils;

/**
 * The studies of the config, by id and by the event that triggers them. load replaces the maps
 * whole, since it runs on a background thread while tracking reads them.
 */
public class StudyStore {
    public Map<String, Study> studies = new HashMap<>();
    public Map<String, Set<String>> eventToStudyIds = new HashMap<>();

    public void load(JSONArray studiesJson) {
        // Nothing is assigned to the fields until every entry has been parsed.
        Map<String, Study> studies = new HashMap<>();
        Map<String, Set<String>> eventToStudyIds = new HashMap<>();
        for (JSONObject json : PlotlineUtils.toJsonObjectList(studiesJson)) {
            try {
                Study study = new Study(json);
                // A duplicate id replaces the earlier study, but the id stays listed under every
                // trigger it appeared with.
                studies.put(study.id, study);
                // An entry without "trigger" throws after it was stored by id, so it can be found
                // but no event triggers it.
                eventToStudyIds.computeIfAbsent(json.getString("trigger"), k -> new HashSet<>()).add(study.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.studies = studies;
        this.eventToStudyIds = eventToStudyIds;
    }
}
