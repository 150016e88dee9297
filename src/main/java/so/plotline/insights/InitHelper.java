package so.plotline.insights;

import android.content.Context;

public class InitHelper {
    /**
     * Alias of the callbacks interface, adding nothing.
     */
    public interface InitCallback extends so.plotline.insights.callbacks.InitCallback {
    }

    /**
     * Loads and applies the config in the background through the task runner.
     */
    public static void initialize(Context context, String apiKey, String userId) {
        Tasker.dispatch(context, apiKey, userId);
    }
}
