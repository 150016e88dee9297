package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One slide of a story: an image, or a video when videoUrl is set, shown for duration ms.
 */
public class Slide {
    public String id;
    public String clientId;
    public String imageUrl;
    public String videoUrl;
    public long duration;

    public Slide(JSONObject json) {
        // The server id is read from "slideId".
        id = json.optString("slideId");
        clientId = json.optString("clientId");
        imageUrl = json.optString("imageUrl");
        videoUrl = json.optString("videoUrl");
        // Without "duration" a slide shows for 5000 ms, i.e. 5 s.
        duration = json.optLong("duration", 5000);
    }
}
