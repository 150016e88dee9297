package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.ViewFinder;

/**
 * Watches the host activity while a step is on screen. If the activity is destroyed under it, the
 * step is ended as if dismissed, so overlays that end only through an action (coachmarks,
 * tooltips) do not leave the SDK believing a flow is still shown.
 */
public class FlowTracker implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;
    public final ElementConfig element;

    public FlowTracker(Activity activity, ElementConfig element) {
        this.activity = activity;
        this.element = element;
    }

    public void startTracking() {
        // Must be paired with stopTracking, or the application keeps holding this tracker and its
        // activity.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void stopTracking() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Callbacks arrive for every activity in the app, but only the tracked one matters.
        if (destroyed != activity) {
            return;
        }
        // Unregistered first, so the application drops its reference to the destroyed activity.
        stopTracking();
        // Nothing is reported when no presentation is current.
        if (ViewFinder.getInstance().currentPresentation != null) {
            ViewFinder.getInstance().currentPresentation.onAction(element.id, null, null, null, null, true, false);
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity a) {}

    @Override
    public void onActivityResumed(Activity a) {}

    @Override
    public void onActivityPaused(Activity a) {}

    @Override
    public void onActivityStopped(Activity a) {}

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
}
