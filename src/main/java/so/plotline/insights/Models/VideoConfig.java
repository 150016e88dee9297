package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Settings of a VIDEO node. The size and exceedsScreen fields are written once the video's
 * metadata has been downloaded.
 */
public class VideoConfig {
    public String sourceUrl;
    public String thumbnailUrl;
    public String previewUrl;
    public String fallbackUrl;
    public String primaryIconUrl;
    public String secondaryIconUrl;
    public boolean disabled;
    public int videoWidth;
    public int videoHeight;
    /**
     * Null until the metadata is known.
     */
    public Boolean exceedsScreen;

    public VideoConfig(JSONObject json) {
        // The source and preview urls default to null, not "", so readers test for null; the icon
        // urls default to "".
        sourceUrl = json.optString("sourceUrl", null);
        thumbnailUrl = json.optString("thumbnailUrl", null);
        previewUrl = json.optString("previewUrl", null);
        fallbackUrl = json.optString("fallbackUrl", null);
        primaryIconUrl = json.optString("primaryIconUrl", "");
        secondaryIconUrl = json.optString("secondaryIconUrl", "");
        disabled = json.optBoolean("disabled");
    }
}
