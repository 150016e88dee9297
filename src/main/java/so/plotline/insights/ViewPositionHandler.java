/*
 * Receives the anchor position for a view-anchored flow and builds its view. It rejects a null
 * position, and rejects an anchor out of bounds after reporting onFlowDone. It then stores the
 * overlay rect in ViewFinder's highlightRect and picks a presentation by type: a CoachmarkView on
 * the decor view, a TooltipBuilder, or a BadgeViewController on the target view. The result, or
 * null on failure or for an unknown type, goes to the FlowViewCreatedCallback. Its fields are
 * public, so CoachmarkCallbackAdapter can read the element and the step delegate.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.AudioPlayer;
import so.plotline.insights.FlowViews.BadgeView.BadgeViewController;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowTracker;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.TooltipViews.TooltipBuilder;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.ViewPosition;

public class ViewPositionHandler implements PlotlineViewPositionCompleteListener {
    public final ViewFinder.FlowViewCreatedCallback viewCreatedCallback;
    public final AudioPlayer audioPlayer;
    public final FlowTracker flowTracker;
    public final ElementConfig element;
    public final Activity activity;
    /**
     * The host's listener, used here only to report onFlowDone when the bounds check fails. It is
     * separate from actionListener, the step delegate.
     */
    public final ViewFinder.FlowActionListener flowActionListener;
    public final ViewFinder.ActionListener actionListener;
    
    public ViewPositionHandler(
        ViewFinder.FlowViewCreatedCallback viewCreatedCallback,
        AudioPlayer audioPlayer,
        FlowTracker flowTracker,
        ElementConfig element,
        Activity activity,
        ViewFinder.FlowActionListener flowActionListener,
        ViewFinder.ActionListener actionListener
    ) {
        this.viewCreatedCallback = viewCreatedCallback;
        this.audioPlayer = audioPlayer;
        this.flowTracker = flowTracker;
        this.element = element;
        this.activity = activity;
        this.flowActionListener = flowActionListener;
        this.actionListener = actionListener;
    }
    
    @Override
    public void onViewReady(ViewPosition viewPosition) {
        // A null position passes a null controller, which makes FlowStartCallback clear the
        // study-shown flag.
        if (viewPosition == null) {
            viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
            return;
        }

        // Both rects apply the element's viewConfig offsets to the anchor position.
        RectF overlayRect = viewPosition.getRect(element.viewConfig.offsetX, element.viewConfig.offsetY);
        RectF highlightRect =viewPosition.getRect(element.viewConfig.offsetX, element.viewConfig.offsetY);
        // Bounds are checked against positionConfig before any view is built, and a failure ends
        // the flow for the host.
        if (!DimensionUtils.isWithinBounds(activity, overlayRect, element.positionConfig)) {
            // Dimension validation has failed, so don't show overlay
            if (flowActionListener != null) {
                flowActionListener.onFlowDone(element.id);
            }
            viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
            return;
        }

        // Checked after the bounds test, so isWithinBounds receives the overlay rect even when
        // that rect is null.
        if (highlightRect == null || overlayRect == null) {
            viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
            return;
        }

        // Shared with the rest of the flow code; showFlow resets it before the next flow.
        ViewFinder.getInstance().highlightRect = overlayRect;
        ViewFinder.OverlayController presentation;

        switch(element.type) {
            // The highlight rect sets the coachmark's bounds and the overlay rect sets its radius;
            // both come from identical getRect arguments.
            case "COACHMARK":
                // Float edges are truncated to ints, for example a left edge of 10.7 becomes 10.
                // The radius is half the width, in px as the rect is: a width of 80 gives 40.
                CoachmarkBuilder builder = CoachmarkBuilder
                        .create(
                                new Rect((int) highlightRect.left, (int) highlightRect.top,
                                        (int) highlightRect.right, (int) highlightRect.bottom),
                                "",
                                "")
                        .setCircleRadius((int) ((overlayRect.right - overlayRect.left) / 2.0f))
                        .applyFlow(element, activity)
                        .setActionListener(actionListener);

                // The coachmark covers the whole decor view. It is added only when show runs.
                final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                final ViewGroup mainContainer = decorView.findViewById(android.R.id.content);
                // The adapter gets this handler, so coachmark overlay and target clicks reach the
                // step delegate.
                final CoachmarkView coachmarkView = new CoachmarkView(
                        activity, decorView, mainContainer, builder, new CoachmarkCallbackAdapter(this));
                presentation = new ViewFinder.OverlayController() {
                    @Override
                    public boolean isShowing() {
                        return coachmarkView != null && coachmarkView.isDisplayed();
                    }

                    @Override
                    public void show() {
                        decorView.addView(coachmarkView, layoutParams);
                    }

                    @Override
                    public void dismiss() {
                        coachmarkView.close(true);
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                };
                viewCreatedCallback.onViewCreated(presentation, audioPlayer, flowTracker);
                break;
            case "TOOLTIP":
            case "SPOTLIGHT":
            case "BANNER":
                // TOOLTIP, SPOTLIGHT and BANNER share one builder, which receives both rects and
                // the step delegate.
                final TooltipBuilder tooltipBuilder = new TooltipBuilder.Builder(activity)
                        .setElement(element)
                        .setHighlightRect(highlightRect)
                        .setOverlayRect(overlayRect)
                        .setActionListener(actionListener)
                        .build();
                // The built TooltipBuilder is itself the presentation, so show and dismiss go
                // through it.
                viewCreatedCallback.onViewCreated(tooltipBuilder, audioPlayer, flowTracker);
                break;
            case "BADGE":
                PlotlineViewPositionCallback callback = PlotlineInternal.getInstance().getPositionCallback();
                // The badge needs the target view itself, so the view is fetched again through the
                // position callback by fragment and element id.
                View targetView = callback.getView(activity, element.fragmentId, element.elementId);

                // The BadgeViewController is passed as the presentation, so it serves as the
                // OverlayController.
                final BadgeViewController badgeView = new BadgeViewController(activity, targetView, element, actionListener);
                viewCreatedCallback.onViewCreated(badgeView, audioPlayer, flowTracker);
                break;
            default:
                // Unknown types pass a null controller along with the real player and tracker.
                viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
        }
    }
}
