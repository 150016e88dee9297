package so.plotline.insights.Tasks;

import android.os.AsyncTask;

/**
 * Tasks run side by side, so they may finish out of start order.
 */
public class TaskRunner {
    /**
     * Runs on the thread pool, not the serial executor, so a task that sleeps (DelayedTask) does
     * not hold up the others.
     */
    public static <P, R> void execute(AsyncTask<Void, P, R> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
