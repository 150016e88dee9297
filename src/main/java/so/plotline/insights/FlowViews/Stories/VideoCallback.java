package so.plotline.insights.FlowViews.Stories;

/**
 * Result of caching a story video.
 */
public interface VideoCallback {
    /**
     * Height comes before width in the arguments.
     */
    void onVideoReady(String localPath, int height, int width);

    void onError(Exception e);
}
