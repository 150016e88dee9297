package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * The close-button image of full-page flows; size and margin are in dp.
 */
public class ImageElement {
    public String image;
    public float size;
    public float margin;

    public ImageElement(JSONObject json) {
        // Missing keys give an empty image and zero size and margin.
        image = json.optString("image", "");
        size = (float) json.optDouble("size", 0);
        margin = (float) json.optDouble("margin", 0);
    }
}
