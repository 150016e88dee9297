/*
 * Forwards coachmark events to the flow's ActionListener held by the ViewPositionHandler. After
 * the base callback runs, an overlay click and a target click both report an end step for the
 * element, with no action type, endAllFlows false and isEnd true, so the delegate runs the
 * element's default action. Dismissal only calls the base class.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

public class CoachmarkCallbackAdapter extends CoachmarkView.CoachmarkCallback {
    public final ViewPositionHandler positionHandler;
    
    public CoachmarkCallbackAdapter(ViewPositionHandler positionHandler) {
        this.positionHandler = positionHandler;
    }
    
    @Override
    public void onOverlayClicked(CoachmarkView coachmarkView) {
        super.onOverlayClicked(coachmarkView);
        if (positionHandler.actionListener != null) {
            positionHandler.actionListener.onFlowStep(positionHandler.element.id, null, null, null, null, false, true);
        }
    }

    @Override
    public void onTargetClicked(CoachmarkView coachmarkView) {
        super.onTargetClicked(coachmarkView);
        if (positionHandler.actionListener != null) {
            positionHandler.actionListener.onFlowStep(positionHandler.element.id, null, null, null, null, false, true);
        }
    }

    @Override
    public void onDismissed(CoachmarkView coachmarkView, boolean shouldLogAction) {
        super.onDismissed(coachmarkView, shouldLogAction);
    }
}
