package so.plotline.insights.Listeners;

/**
 * When set, receives redirect urls instead of the SDK opening them.
 */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
