package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Tasks.ConfigInitTask;
import so.plotline.insights.Tasks.TaskRunner;

public class Tasker {
    /**
     * A callback with no arguments and no result.
     */
    public interface Callback2 {
        void run();
    }

    /**
     * Config setup runs on the task runner, so this returns without waiting for it.
     */
    public static void dispatch(Context context, String access_token, String userId) {
        ConfigInitTask task = new ConfigInitTask(context, access_token, userId);
        TaskRunner.execute(task);
    }
}
