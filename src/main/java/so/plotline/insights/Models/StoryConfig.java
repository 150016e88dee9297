/*
 * Reads a story strip's style from a JSON object into plain fields. Each missing number becomes 0
 * and each missing string becomes empty, and padding and titleStyle are always set, so readers of
 * this object never meet null.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Style of a story strip and its player. Sizes are in dp; padding is top, right, bottom, left.
 * A thumbnailType other than "THUMBNAIL_TYPE_RECT" draws circles.
 */
public class StoryConfig {
    public String thumbnailType;
    public float thumbnailSize;
    public float borderSize;
    public float itemSpacing;
    public float rectHeight;
    public float rectWidth;
    public float rectCornerRadius;
    public float favouriteIconSize;
    public float[] padding = new float[4];
    public String unseenBorderUrl;
    public String seenBorderUrl;
    public String favouriteIconUrl;
    public StudyConfig titleStyle;

    public StoryConfig(JSONObject json) {
        thumbnailType = json.optString("thumbnailType");
        thumbnailSize = (float) json.optDouble("thumbnailSize", 0);
        borderSize = (float) json.optDouble("borderSize", 0);
        itemSpacing = (float) json.optDouble("itemSpacing", 0);
        rectHeight = (float) json.optDouble("rectHeight", 0);
        rectWidth = (float) json.optDouble("rectWidth", 0);
        rectCornerRadius = (float) json.optDouble("rectCornerRadius", 0);
        favouriteIconSize = (float) json.optDouble("favouriteIconSize", 0);
        JSONArray paddingJson = json.optJSONArray("padding");
        // Reads exactly four padding values. A short array leaves the rest at 0 and extra entries
        // are dropped, e.g. [8, 4] gives {8, 4, 0, 0}. With no array, all four stay 0.
        for (int i = 0; paddingJson != null && i < padding.length; i++) {
            padding[i] = (float) paddingJson.optDouble(i, 0);
        }
        unseenBorderUrl = json.optString("unseenBorderUrl");
        seenBorderUrl = json.optString("seenBorderUrl");
        favouriteIconUrl = json.optString("favouriteIconUrl");
        JSONObject titleStyleJson = json.optJSONObject("titleStyle");
        // An absent titleStyle still yields a StudyConfig, in which absent numbers stay null, so
        // titleStyle itself never needs a null check.
        titleStyle = new StudyConfig(titleStyleJson != null ? titleStyleJson : new JSONObject());
    }
}
