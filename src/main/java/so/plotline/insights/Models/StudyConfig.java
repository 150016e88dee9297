package so.plotline.insights.Models;

import java.util.List;

import org.json.JSONObject;

/**
 * Text and box style of one view node or of one survey text role. Parsed from an object whose
 * keys are the field names; absent numbers stay null (or 0 / false) so the builders skip them.
 */
public class StudyConfig implements Cloneable {
    public Integer cornerRadius;
    public String backgroundColor;
    public Float strokeWidth;
    public String strokeColor;
    public boolean animated;
    public int maxLines;
    public Float textSize;
    public String textColor;
    public Float letterSpacing;
    public List<String> textStyles;
    public String fontUrl;

    public StudyConfig(JSONObject json) {
        // has() keeps absent keys null, so builders can tell "unset" from an explicit 0.
        cornerRadius = json.has("cornerRadius") ? json.optInt("cornerRadius") : null;
        backgroundColor = json.optString("backgroundColor", "");
        strokeWidth = json.has("strokeWidth") ? (float) json.optDouble("strokeWidth") : null;
        strokeColor = json.optString("strokeColor", "");
        animated = json.optBoolean("animated");
        // A missing maxLines gives 0.
        maxLines = json.optInt("maxLines");
        textSize = json.has("textSize") ? (float) json.optDouble("textSize") : null;
        textColor = json.optString("textColor", "");
        letterSpacing = json.has("letterSpacing") ? (float) json.optDouble("letterSpacing") : null;
        textStyles = ViewConfig.stringList(json.optJSONArray("textStyles"));
        fontUrl = json.optString("fontUrl", "");
    }

    /**
     * A shallow copy: callers change only its strings and numbers, never the shared style list.
     */
    @Override
    public StudyConfig clone() {
        try {
            // Fields are copied by reference, so the textStyles list is shared with the original.
            return (StudyConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
}
