package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

/**
 * A click on the overlay or the target sends a step with no type and isEnd set. The default action
 * runs with no click report, and endAllFlows is false, so the delegate does not dismiss.
 */
public class CoachmarkCallbackAdapter extends CoachmarkView.CoachmarkCallback {
    public final ViewPositionHandler outer;
    
    public CoachmarkCallbackAdapter(ViewPositionHandler outer) {
        this.outer = outer;
    }
    
    @Override
    public void onOverlayClicked(CoachmarkView coachmarkView) {
        super.onOverlayClicked(coachmarkView);
        if (outer.actionListener != null) {
            outer.actionListener.onFlowStep(outer.element.id, null, null, null, null, false, true);
        }
    }

    @Override
    public void onTargetClicked(CoachmarkView coachmarkView) {
        super.onTargetClicked(coachmarkView);
        if (outer.actionListener != null) {
            outer.actionListener.onFlowStep(outer.element.id, null, null, null, null, false, true);
        }
    }

    @Override
    public void onDismissed(CoachmarkView coachmarkView, boolean shouldLogAction) {
        // A dismissal only reaches the superclass; no flow step is sent.
        super.onDismissed(coachmarkView, shouldLogAction);
    }
}
