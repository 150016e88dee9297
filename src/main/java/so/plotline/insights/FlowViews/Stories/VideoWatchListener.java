package so.plotline.insights.FlowViews.Stories;

/**
 * Told when a video has been watched, and of its progress in steps of ten percent.
 */
public interface VideoWatchListener {
    void onVideoWatched(String url);

    /**
     * Optional and empty by default. The percent arrives as text, such as "100".
     */
    default void onVideoProgress(String percent) {
    }
}
