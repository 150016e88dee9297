package so.plotline.insights.Network;

/**
 * Reports a flow step action, as ApiRequests.sendFlowStepAction does.
 */
public class FlowStepReporter {
    public static void sendFlowStepAction(String flowId, String flowStepId, String journeyId, String actionType, String action, boolean isCompleted, String actionProperties) {
        ApiRequests.sendFlowStepAction(flowId, flowStepId, journeyId, actionType, action, isCompleted, actionProperties);
    }
}
