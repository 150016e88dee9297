/*
 * Shows a flow's built root view in a transparent dialog pinned to the bottom-end corner, and
 * create returns null when the root cannot be built.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder;

/**
 * Small picture-in-picture window for a PIPVIDEO flow. Touches outside it go to the app.
 */
public class PipVideoView extends Dialog {
    public PipVideoView(Activity activity, ViewFinder.ActionListener listener, ElementConfig element, View view) {
        super(activity, R.style.plotline_pip_transparent);
        setContentView(view);
        Window window = getWindow();
        // Not touch modal lets touches outside the dialog reach the activity, and clearing the dim
        // keeps the screen behind unshaded.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM | Gravity.END);
        // Back press ends the flow like the close button does.
        setOnCancelListener(dialogInterface -> {
            // Passes only the element id, with both trailing flags true, and does nothing without
            // a listener.
            if (listener != null) listener.onFlowStep(element.id, null, null, null, null, true, true);
        });
    }

    public static PipVideoView create(Activity activity, ViewFinder.ActionListener listener, ElementConfig element) {
        View view = FlowViewBuilder.buildRootView(activity, element, listener);
        if (view == null) return null;
        return new PipVideoView(activity, listener, element, view);
    }
}
