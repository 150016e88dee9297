package so.plotline.insights.Listeners;

import java.util.HashMap;

/**
 * Receives the key-value payload of a callback action.
 */
public interface PlotlineRedirectListener {
    void onPlotlineRedirect(HashMap<String, String> keyValues);
}
