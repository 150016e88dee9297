package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push's data read under the same keys that PlotlinePush.toBundle writes. Every FCM data value
 * is text, so customData arrives as JSON text. Missing keys give "" (false for isPlotline), so a
 * message from another sender reads as not Plotline's.
 */
public class NotificationPayload {
    public boolean isPlotline;
    public String notificationId;
    public String campaignId;
    public String title;
    public String message;
    public String subtitle;
    public String summary;
    public String channelId;
    public String channelName;
    public String channelDescription;
    public String image;
    public String iconImage;
    public String smallIconBackgroundColour;
    public String deepLink;
    public String androidNotificationPriority;
    public JSONObject customData;

    public NotificationPayload(JSONObject payload) {
        isPlotline = payload.optBoolean("isPlotline", false);
        notificationId = payload.optString("notificationId", "");
        campaignId = payload.optString("campaignId", "");
        title = payload.optString("title", "");
        message = payload.optString("message", "");
        subtitle = payload.optString("subtitle", "");
        summary = payload.optString("summary", "");
        channelId = payload.optString("channelId", "");
        channelName = payload.optString("channelName", "");
        channelDescription = payload.optString("channelDescription", "");
        image = payload.optString("image", "");
        iconImage = payload.optString("iconImage", "");
        smallIconBackgroundColour = payload.optString("smallIconBackgroundColour", "");
        deepLink = payload.optString("deepLink", "");
        androidNotificationPriority = payload.optString("androidNotificationPriority", "");
        try {
            // A missing key parses "{}" to an empty object. Text that is not valid JSON also gives
            // an empty object instead of failing the whole payload.
            customData = new JSONObject(payload.optString("customData", "{}"));
        } catch (JSONException e) {
            customData = new JSONObject();
        }
    }
}
