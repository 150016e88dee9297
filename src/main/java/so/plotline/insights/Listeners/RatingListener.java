package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Step result from one question view back to the study dialog: a label the dialog ignores, the
 * index of the step just answered, whether the study ends here, and the answers given.
 */
public interface RatingListener {
    void onStepComplete(String stepType, Integer stepIndex, boolean endSurvey, List<String> answers);

    /**
     * Forwards unchanged, so implementers handle every step in onStepComplete.
     */
    default void onAnswer(String stepType, Integer stepIndex, boolean endSurvey, List<String> answers) {
        onStepComplete(stepType, stepIndex, endSurvey, answers);
    }

    /**
     * questionId goes into the stepType slot, which the dialog ignores.
     */
    default void onResponse(String questionId, Integer stepIndex, boolean endSurvey, List<String> answers) {
        onStepComplete(questionId, stepIndex, endSurvey, answers);
    }
}
