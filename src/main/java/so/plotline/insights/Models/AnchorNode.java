/*
 * Turns question JSON into AnchorNode objects. The constructor reads each field with a default,
 * the array helper supplies empty arrays, and fromJsonArray builds the list and drops items that
 * throw. createMockList feeds a fixed set of sample questions through that same path. Only
 * questionId and type are required; a missing one throws JSONException, which fromJsonArray
 * catches.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One study question. Parsed from an object whose keys are the field names; strings default to ""
 * and arrays to empty, since the question views read them unchecked. questionId, optionsArray and
 * imageUrl are read under a second name too (id, options, mediaUrl) and hold the same value.
 */
public class AnchorNode extends AnchorConfig {
    public String id;
    public String questionId;
    public String type;
    public JSONArray actions;
    public String mediaUrl;
    public String imageUrl;
    public float imageWidth;
    public JSONArray options;
    public JSONArray optionsArray;
    public String title;
    public String description;
    public String buttonText;
    public String hint;
    public String lowLabel;
    public String highLabel;
    public boolean npsEnabled;
    public int rangeStart;
    public int rangeEnd;
    public String detractorColor;
    public String passiveColor;
    public String promoterColor;

    public AnchorNode(JSONObject json) throws JSONException {
        // Both names get the same string; getString throws if questionId is absent, and that drops
        // the whole question in fromJsonArray.
        questionId = id = json.getString("questionId");
        type = json.getString("type");
        actions = array(json, "actions");
        imageUrl = mediaUrl = json.optString("imageUrl", "");
        // 0 when absent, meaning no width is given.
        imageWidth = (float) json.optDouble("imageWidth", 0);
        // Both fields point at one JSONArray object, so a change made through either is seen
        // through the other.
        optionsArray = options = array(json, "optionsArray");
        title = json.optString("title", "");
        description = json.optString("description", "");
        buttonText = json.optString("buttonText", "");
        hint = json.optString("hint", "");
        lowLabel = json.optString("lowLabel", "");
        highLabel = json.optString("highLabel", "");
        npsEnabled = json.optBoolean("npsEnabled");
        // With no range given, the scale runs from 0 to 10, eleven points.
        rangeStart = json.optInt("rangeStart", 0);
        rangeEnd = json.optInt("rangeEnd", 10);
        detractorColor = json.optString("detractorColor", "#E5484D");
        passiveColor = json.optString("passiveColor", "#F5A623");
        promoterColor = json.optString("promoterColor", "#30A46C");
        // optJSONObject is null when the key is absent or holds a non-object, so viewConfig stays
        // unset in both cases.
        if (json.optJSONObject("viewConfig") != null) {
            viewConfig = new ViewConfig(json.getJSONObject("viewConfig"));
        }
        // null when absent, which marks a top-level anchor.
        parentId = json.has("parentId") ? json.getString("parentId") : null;
    }

    /**
     * Returns a new empty array when the key is missing or holds a non-array, so callers can loop
     * over length() with no null check.
     */
    static JSONArray array(JSONObject json, String key) {
        JSONArray value = json.optJSONArray(key);
        return value != null ? value : new JSONArray();
    }

    /**
     * The questions in array order; an item that fails to parse is left out.
     */
    public static List<AnchorNode> fromJsonArray(JSONArray questions) {
        List<AnchorNode> nodes = new ArrayList<>();
        // Output keeps input order; a failing item is printed and skipped, so the list can be
        // shorter than the array.
        for (int i = 0; i < questions.length(); i++) {
            try {
                nodes.add(new AnchorNode(questions.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return nodes;
    }

    /**
     * One question of each type, for previewing the study dialog.
     */
    public static List<AnchorNode> createMockList() {
        try {
            // Each sample carries questionId and type, so all six pass the constructor; the choice
            // samples put their options under optionsArray, the key the constructor reads.
            return fromJsonArray(new JSONArray()
                    .put(new JSONObject().put("questionId", "mockNps").put("type", "SCALE_NPS")
                            .put("title", "How likely are you to recommend us to a friend?")
                            .put("lowLabel", "Not likely").put("highLabel", "Very likely").put("npsEnabled", true))
                    .put(new JSONObject().put("questionId", "mockSmiley").put("type", "SMILEY_RATING")
                            .put("title", "How was your experience?")
                            .put("optionsArray", new JSONArray()
                                    .put(new JSONObject().put("optionId", "1").put("optionText", "Bad").put("smiley", ":("))
                                    .put(new JSONObject().put("optionId", "2").put("optionText", "Okay").put("smiley", ":|"))
                                    .put(new JSONObject().put("optionId", "3").put("optionText", "Great").put("smiley", ":)"))))
                    .put(new JSONObject().put("questionId", "mockSingle").put("type", "MCQ_SINGLE_CHOICE")
                            .put("title", "Which feature do you use most?")
                            .put("optionsArray", new JSONArray()
                                    .put(new JSONObject().put("optionId", "a").put("optionText", "Orders"))
                                    .put(new JSONObject().put("optionId", "b").put("optionText", "Reports"))))
                    .put(new JSONObject().put("questionId", "mockMultiple").put("type", "MCQ_MULTIPLE_CHOICE")
                            .put("title", "What should we improve?")
                            .put("optionsArray", new JSONArray()
                                    .put(new JSONObject().put("optionId", "a").put("optionText", "Speed"))
                                    .put(new JSONObject().put("optionId", "b").put("optionText", "Design"))))
                    .put(new JSONObject().put("questionId", "mockText").put("type", "TEXT")
                            .put("title", "Anything else to tell us?").put("hint", "Type here").put("buttonText", "Submit"))
                    .put(new JSONObject().put("questionId", "mockPrompt").put("type", "PROMPT")
                            .put("title", "Thanks for trying the new dashboard").put("buttonText", "Continue")));
        } catch (JSONException e) {
            // put declares JSONException; if it is thrown, the preview gets an empty list.
            return new ArrayList<>();
        }
    }
}
