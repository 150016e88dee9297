package so.plotline.insights.FlowViews;

import android.app.Activity;

/**
 * Takes a screenshot of the activity's window.
 */
public interface PlotlineScreenshotCallback {
    /**
     * The result goes to the callback, so the screenshot may be taken asynchronously.
     */
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback);
}
