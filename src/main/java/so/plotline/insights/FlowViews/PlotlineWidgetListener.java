package so.plotline.insights.FlowViews;

/**
 * Told the size (dp) a PlotlineWidget rendered at; (0, 0) means nothing was rendered.
 */
public interface PlotlineWidgetListener {
    void onWidgetReady(int width, int height);
}
