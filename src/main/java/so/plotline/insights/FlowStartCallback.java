/*
 * Receives the created flow view and starts it. A null view, or Plotline being disabled, clears
 * the study-shown flag so another flow can start. Otherwise the view becomes ViewFinder's
 * currentPresentation, and FlowStartRunnable is posted to the main looper to show it. With a
 * positive displayDuration, a DelayedTask stored as ViewFinder's pendingTask later ends the flow
 * through onAction with both end flags set. The delegate cancels that task on any step it accepts.
 */
package so.plotline.insights;

import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowViews.AudioPlayer;
import so.plotline.insights.FlowViews.FlowTracker;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.TaskRunner;

public class FlowStartCallback implements ViewFinder.FlowViewCreatedCallback {
    public final ViewFinder.FlowActionListener actionListener;
    public final ElementConfig elementConfig;
    
    public FlowStartCallback(ViewFinder.FlowActionListener actionListener, ElementConfig elementConfig) {
        this.actionListener = actionListener;
        this.elementConfig = elementConfig;
    }
    
    @Override
    public void onViewCreated(ViewFinder.OverlayController presentation, AudioPlayer player, FlowTracker tracker) {
        if (presentation == null || Plotline.getInstance().getShouldDisablePlotline()) {
            Plotline.getInstance().setStudyShown(false);
            return;
        }
        ViewFinder.getInstance().currentPresentation = presentation;
        new Handler(Looper.getMainLooper()).post(new FlowStartRunnable(this, player, tracker));

        if (elementConfig.displayDuration > 0) {
            // End the flow once the display duration has passed
            ViewFinder.getInstance().pendingTask = new DelayedTask(() -> {
                // currentPresentation is read when the timer fires, and it is null if showing the
                // view failed.
                if (ViewFinder.getInstance().currentPresentation == null) {
                    return;
                }
                ViewFinder.getInstance().currentPresentation.onAction(
                        elementConfig.id,
                        null,
                        null,
                        null,
                        null,
                        true,
                        true
                );
            }, elementConfig.displayDuration);
            TaskRunner.execute(ViewFinder.getInstance().pendingTask);
        }
    }
}
