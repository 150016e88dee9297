package so.plotline.insights.callbacks;

/**
 * Run once after the config is applied, on the thread that applied it.
 */
public interface InitCallback {
    /**
     * Work done here holds up that thread until it returns.
     */
    void run();
}
