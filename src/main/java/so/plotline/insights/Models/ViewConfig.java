/*
 * Builds a render tree recursively from JSON. Each constructor reads its own scalars, then one
 * ViewConfig for each entry of the children array, then the nested style, frame, action, video,
 * grid, asset and close-button objects. The static helpers replace any missing nested object with
 * an empty one and any missing array with zeros or an empty list, so the tree is complete however
 * sparse the JSON is; StudyConfig reuses stringList.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the view tree that FlowViewBuilder renders. Parsed from an object whose keys are the
 * field names; sizes are in dp (width/height -1 = match parent, 0 = wrap), margins and padding are
 * [top, right, bottom, left], and every nested object is present even when the JSON leaves it out.
 * "action" and "defaultAction" are objects {"id", "type", "value", "platform"}.
 */
public class ViewConfig {
    public static final String DISTRIBUTION_EQUAL = "EQUAL";

    public String type;
    public String content;
    public String gravity;
    public String horizontalGravity;
    public String verticalGravity;
    public String orientation;
    public String distribution;
    /**
     * Although boxed, width and height are always set by the constructor, to 0 (wrap) when the key
     * is absent.
     */
    public Float width;
    public Float height;
    public float weight;
    public float[] margins;
    public float[] padding;
    public float offsetX;
    public float offsetY;
    public List<ViewConfig> children = new ArrayList<>();
    public StudyConfig style;
    public FrameStyle frameStyle;
    public Action action;
    public Action defaultAction;
    public VideoConfig video;
    public GridConfig grid;
    public MediaAsset asset;
    public ImageElement closeButton;

    /**
     * An empty node: every field takes its absent default, and every nested object is still built.
     */
    public ViewConfig() {
        this(new JSONObject());
    }

    public ViewConfig(JSONObject json) {
        type = json.optString("type", "");
        content = json.optString("content", "");
        gravity = json.optString("gravity", "");
        horizontalGravity = json.optString("horizontalGravity", "");
        verticalGravity = json.optString("verticalGravity", "");
        orientation = json.optString("orientation", "");
        distribution = json.optString("distribution", "");
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
        weight = (float) json.optDouble("weight", 0);
        margins = floats(json.optJSONArray("margins"));
        padding = floats(json.optJSONArray("padding"));
        offsetX = (float) json.optDouble("offsetX", 0);
        offsetY = (float) json.optDouble("offsetY", 0);
        // The recursion parses a child's whole subtree before this node's own style is read.
        // Children keep their array order.
        JSONArray items = json.optJSONArray("children");
        for (int i = 0; items != null && i < items.length(); i++) {
            children.add(new ViewConfig(items.optJSONObject(i)));
        }
        style = new StudyConfig(object(json, "style"));
        frameStyle = new FrameStyle(object(json, "frameStyle"));
        // action and defaultAction are never null. Missing keys give empty strings, except value,
        // which stays null.
        action = action(object(json, "action"));
        defaultAction = action(object(json, "defaultAction"));
        video = new VideoConfig(object(json, "video"));
        grid = new GridConfig(object(json, "grid"));
        asset = new MediaAsset(object(json, "asset"));
        closeButton = new ImageElement(object(json, "closeButton"));
    }

    /** Background of the window that full-page flows and coachmarks draw around the tree. */
    public static class FrameStyle {
        public String backgroundColor;
        public String accentColor;
        public float cornerRadius;

        /**
         * Missing colours are empty strings and a missing corner radius is 0.
         */
        public FrameStyle(JSONObject json) {
            backgroundColor = json.optString("backgroundColor", "");
            accentColor = json.optString("accentColor", "");
            cornerRadius = (float) json.optDouble("cornerRadius", 0);
        }
    }

    /**
     * Fills an Action field by field. Only value defaults to null, so an action with no value can
     * be told apart from one whose value is an empty string.
     */
    static Action action(JSONObject json) {
        Action action = new Action();
        action.id = json.optString("id", "");
        action.type = json.optString("type", "");
        action.value = json.optString("value", null);
        action.platform = json.optString("platform", "");
        return action;
    }

    /**
     * Returns an empty object when the key is absent or not an object, so the nested constructors
     * can call opt methods without null checks.
     */
    static JSONObject object(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    /**
     * Always returns four entries. For example, [4, 8] gives {4, 8, 0, 0}, a fifth entry is
     * ignored, and null gives all zeros.
     */
    static float[] floats(JSONArray array) {
        float[] values = new float[4];
        for (int i = 0; array != null && i < Math.min(4, array.length()); i++) {
            values[i] = (float) array.optDouble(i, 0);
        }
        return values;
    }

    /**
     * Returns an empty list for a null array, never null, and keeps the array's order.
     */
    static List<String> stringList(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }
}
