/*
 * Host-supplied lookups that the SDK calls to test which elements are present, list every element
 * with its position, and fetch one element's view or position.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Finds the host's elements (native views, web views, Compose) and their positions.
 */
public interface PlotlineViewPositionCallback {
    void areViewsPresent(Activity activity, List<ElementSearchObject> elements, PlotlineViewsPresenceListener listener);

    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);

    View getView(Activity activity, String clientFragmentId, String clientElementId);

    /**
     * The result arrives through the listener, not a return value.
     */
    void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, PlotlineViewPositionCompleteListener listener);
}
