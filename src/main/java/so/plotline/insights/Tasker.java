/*
 * Hands configuration start-up off the calling thread by wrapping the context, API key and user id
 * in a ConfigInitTask and running it through TaskRunner.
 */
package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Tasks.ConfigInitTask;
import so.plotline.insights.Tasks.TaskRunner;

public class Tasker {
    public interface Callback {
        void run();
    }

    public static void dispatch(Context context, String apiKey, String userId) {
        ConfigInitTask task = new ConfigInitTask(context, apiKey, userId);
        TaskRunner.execute(task);
    }
}
