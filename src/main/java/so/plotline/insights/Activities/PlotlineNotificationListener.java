package so.plotline.insights.Activities;

import org.json.JSONObject;

/**
 * Set by the host app through PlotlinePush.setPlotlineNotificationClickListener; receives the
 * tapped push's customData on the main thread.
 */
public interface PlotlineNotificationListener {
    void onNotificationClickedPayloadReceived(JSONObject payload);
}
