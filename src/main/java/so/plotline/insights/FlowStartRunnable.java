/*
 * Shows ViewFinder's current presentation on the main thread. When a host FlowActionListener
 * exists, it also reports onFlowShown, starts audio and starts tracking. Any exception is printed,
 * clears the study-shown flag and clears currentPresentation, so the display-duration task finds
 * nothing to end.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.AudioPlayer;
import so.plotline.insights.FlowViews.FlowTracker;

public class FlowStartRunnable implements Runnable {
    public final FlowStartCallback startCallback;
    public final AudioPlayer audioPlayer;
    public final FlowTracker flowTracker;
    
    public FlowStartRunnable(FlowStartCallback startCallback, AudioPlayer audioPlayer, FlowTracker flowTracker) {
        this.startCallback = startCallback;
        this.audioPlayer = audioPlayer;
        this.flowTracker = flowTracker;
    }
    
    @Override
    public void run() {
        try {
            // Reads the presentation at run time, not the one that was passed to
            // FlowStartCallback.
            ViewFinder.getInstance().currentPresentation.show();
            // onFlowShown, audio and tracking start only when a FlowActionListener was given.
            if (startCallback.actionListener != null) {
                startCallback.actionListener.onFlowShown(startCallback.elementConfig.id);
                audioPlayer.play();
                flowTracker.startTracking();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Plotline.getInstance().setStudyShown(false);
            ViewFinder.getInstance().currentPresentation = null;
        }
    }
}
