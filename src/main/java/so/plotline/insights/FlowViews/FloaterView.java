/*
 * Wraps a flow's built root view and attaches it straight to the activity's decor view, so it
 * floats above the content without a window of its own. create returns null when the root cannot
 * be built. show attaches and dismiss detaches, and isShowing is true exactly while the view has a
 * parent.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder;

/**
 * Floating flow laid over the activity's decor view; the screen under it stays usable. It sits at
 * the root's gravity, and closes through the root's close button.
 */
public class FloaterView {
    public Activity activity;
    public ElementConfig element;
    public View view;

    public FloaterView(Activity activity, ElementConfig element, View view) {
        this.activity = activity;
        this.element = element;
        this.view = view;
    }

    public static FloaterView create(Activity activity, ElementConfig element, ViewFinder.ActionListener listener) {
        View view = FlowViewBuilder.buildRootView(activity, element, listener);
        if (view == null) return null;
        return new FloaterView(activity, element, view);
    }

    public boolean isShowing() {
        return view.getParent() != null;
    }

    public void show() {
        // The view is wrap-content sized, placed by the root config's gravity name, with the same
        // flows margin on every side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                FlowViewBuilder.gravityFromName(element.viewConfig.gravity));
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.plotline_flows_margin);
        params.setMargins(margin, margin, margin, margin);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, params);
    }

    /**
     * Detaches the view from whatever parent holds it.
     */
    public void dismiss() {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
