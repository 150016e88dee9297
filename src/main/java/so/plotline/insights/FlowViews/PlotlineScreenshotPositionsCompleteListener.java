package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the page's elements: {clientElementId, clientFragmentId, isWidget, position}.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray elements);
}
