package so.plotline.insights.Network;

/**
 * Network calls made from the flow views.
 */
public class NetworkClient {
    public static void sendFlowStepAction(String flowId,
                                          String flowStepId,
                                          String journeyId,
                                          String actionType,
                                          String action,
                                          Boolean isCompleted,
                                          String actionProperties) {
        ApiRequests.sendFlowStepAction(flowId, flowStepId, journeyId, actionType, action, isCompleted, actionProperties);
    }
}
