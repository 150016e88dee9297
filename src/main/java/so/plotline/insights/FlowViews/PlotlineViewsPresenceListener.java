package so.plotline.insights.FlowViews;

import java.util.List;

/**
 * Receives the searched elements that are present on screen.
 */
public interface PlotlineViewsPresenceListener {
    void onViewsPresent(List<ElementSearchObject> present);
}
