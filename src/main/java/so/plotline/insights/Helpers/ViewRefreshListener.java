package so.plotline.insights.Helpers;

/**
 * A view that renders itself again when told.
 */
public interface ViewRefreshListener {
    /**
     * ListenerRegistry.reset calls it on the main thread.
     */
    void onRefresh();
}
