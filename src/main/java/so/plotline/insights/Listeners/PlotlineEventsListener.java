package so.plotline.insights.Listeners;

import org.json.JSONObject;

/**
 * Receives every Plotline event on the main thread, with timestamp, userId and deviceId added.
 */
public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
