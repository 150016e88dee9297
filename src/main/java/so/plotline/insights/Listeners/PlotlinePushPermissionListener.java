package so.plotline.insights.Listeners;

/**
 * Set through PlotlinePush.setPlotlinePushPermissionListener; told the outcome of a push
 * permission request made by PlotlinePushActivity.
 */
public interface PlotlinePushPermissionListener {
    void onPushPermissionResult(boolean granted);
}
