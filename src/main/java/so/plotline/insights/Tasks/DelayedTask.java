package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Tasker;

/**
 * Runs the callback on the main thread once delay seconds have passed, unless cancelled first.
 */
public class DelayedTask extends AsyncTask<Void, Void, Void> {
    public final Tasker.Callback callback;
    public final long delay;

    public DelayedTask(Tasker.Callback callback, long delay) {
        this.callback = callback;
        this.delay = delay;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // delay is in seconds: 3 waits 3000 ms, and 0 posts the callback at once.
            Thread.sleep(delay * 1000);
        } catch (InterruptedException e) {
            // cancel(true) interrupts the wait; onPostExecute is then not called.
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        callback.run();
    }
}
