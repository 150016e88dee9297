/*
 * Keeps a weak handle on the activity that resumed most recently and passes lifecycle events to
 * runnables that other code registers, also held weakly. A resume first stores the activity and
 * then runs the resume callbacks, and a pause runs the pause callbacks. When the stored activity
 * stops, queued events are flushed, and when it is destroyed the handle is cleared.
 * closeOpenWindow works only on ViewFinder's shared presentation fields and Plotline's study-shown
 * flag, and posts that work to the main thread.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the resumed activity of the app and runs the pause and resume callbacks of the views
 * that asked for them.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * The reference is weak so a finished activity can still be collected; get() returns null once
     * the activity is gone or after onActivityDestroyed clears it.
     */
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Copy-on-write lists let runCallbacks loop over a snapshot while another thread adds or
     * removes entries, with no ConcurrentModificationException.
     */
    public final List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();
    public final List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Closes the flow on screen, on the main thread; its pending auto-end task is cancelled.
     */
    public static void closeOpenWindow() {
        // The post runs after whatever the main thread is doing now, and the dismiss happens on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            ViewFinder viewFinder = ViewFinder.getInstance();
            if (viewFinder.pendingTask != null) {
                viewFinder.pendingTask.cancel(true);
            }
            // If dismiss throws, the catch lets the fields below still be reset.
            try {
                if (viewFinder.currentPresentation != null && viewFinder.currentPresentation.isShowing()) {
                    viewFinder.currentPresentation.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These are reset even when nothing was showing or dismiss failed, so the next flow is
            // free to show.
            viewFinder.currentPresentation = null;
            Plotline.getInstance().setStudyShown(false);
        });
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The caller gets a copy it may change. A plain Activity or no activity at all gives an empty
     * list.
     */
    public List<Fragment> getCurrentFragments() {
        Activity activity = getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            return new ArrayList<>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        }
        return new ArrayList<>();
    }

    public void addPauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.add(callback);
    }

    public void addResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.add(callback);
    }

    /**
     * WeakReference uses identity for equals, so only the same reference object that was added
     * gets removed. A new WeakReference to the same runnable removes nothing.
     */
    public void removePauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.remove(callback);
    }

    public void removeResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.remove(callback);
    }

    /**
     * Entries whose runnable has been collected are skipped but stay in the list until someone
     * removes them.
     */
    public static void runCallbacks(List<WeakReference<Runnable>> callbacks) {
        for (WeakReference<Runnable> callback : callbacks) {
            Runnable runnable = callback.get();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The activity is stored before the callbacks run, so they already see it through
        // getCurrentActivity.
        setCurrentActivity(activity);
        runCallbacks(resumeCallbacks);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        runCallbacks(pauseCallbacks);
    }

    /**
     * The current activity stopping means the app went to the background: stored events are
     * uploaded then.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // Going from A to B pauses A, resumes B, then stops A. Because B is now current, stopping
        // A does not flush.
        if (activity == getCurrentActivity() && Plotline.getInstance().getEventsBatchUploader() != null) {
            Plotline.getInstance().getEventsBatchUploader().flushEvents();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A stale activity being destroyed leaves a newer current activity in place.
        if (activity == getCurrentActivity()) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
