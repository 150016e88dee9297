/*
 * Shows a study as a bottom-sheet dialog that moves through a list of question nodes one at a
 * time. create or configure stores the study id, steps and display options. showSteps then puts
 * step 0 into the layout and builds one listener that every step view, and the closing thank-you
 * view, calls when it finishes. The listener reads the answered step's actions to pick the next
 * index, posts the answer to the API and fires any tracking or identify call. It then swaps in the
 * next step or a thank-you view, opens an external link, or closes the dialog. Every dismissal
 * clears the shown flag on the shared Plotline instance.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.StudyConfig;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StudyModalDialog extends BottomSheetDialog {
    /**
     * Builder for the step on screen; its view is removed from the layout before a new builder
     * replaces it, so it must point at the view currently shown.
     */
    public ModalBuilder stepView;
    /**
     * Single listener shared by every step and by the thank-you view; it is created in showSteps,
     * so it is null until then.
     */
    public RatingListener stepListener;
    /**
     * Ordered steps; a position equal to size() means the study is finished, and each step's
     * actions array drives the branching.
     */
    public List<AnchorNode> steps;
    public String studyId;
    /**
     * Unboxed when the last step is answered, so it must be non-null by then; configure sets it.
     */
    public Boolean showThankYou;
    public String thankYouTitle;
    public Boolean hideBranding;

    /**
     * The dismiss listener resets the shown flag for every way the dialog closes, dismissSafely
     * included.
     */
    public StudyModalDialog(Context context) {
        super(context, R.style.plotline_modal);
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Plotline.getInstance().setStudyShown(false);
            }
        });
    }

    /**
     * Builds font styles from the primary and secondary study configs, skipping null configs and
     * styles that report themselves invalid; the secondary config is listed three times, so a
     * valid secondary style appears three times in the result.
     */
    public static List<FontStyle> getStudyFontStyles(){
        List<FontStyle> result = new ArrayList<>();
        for(StudyConfig config: Arrays.asList(StringUtils.primaryStudyConfig, StringUtils.secondaryStudyConfig,
                StringUtils.secondaryStudyConfig, StringUtils.secondaryStudyConfig)){
            if(config != null) {
                FontStyle f = new FontStyle(config);
                if (f.isValid()) result.add(f);
            }
        }
        return result;
    }


    /**
     * Steps must be set before this runs, as configure does. The listener is built first and step
     * 0 is shown after it; a null or empty list, or a step 0 with no view, closes the dialog
     * instead.
     */
    public void showSteps(){
        final NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);
        final LinearLayout layout = findViewById(R.id.ll_dialog_layout);
        layout.setBackgroundColor(StringUtils.resolveColor(getContext(), StringUtils.backgroundColor, R.color.plotline_background));

        stepView = new ModalBuilder();
        // stepIndex is the index of the step just answered, not the one to show; the default next
        // step is stepIndex + 1.
        stepListener = (stepType, stepIndex, endSurvey, answers) -> {

            // The thank-you view reports with endSurvey true and null answers, so returning here
            // means the answers list is never iterated in that case.
            if (endSurvey) {
                dismissSafely();
                return;
            }
            // Go through all actions that apply to SUBMIT or to any of the answers chosen by the user (answers);
            // the last matching action decides the effect. A parse error stops the search.
            JSONArray actions = steps.get(stepIndex).actions;

            // Example: with 5 steps and stepIndex 2, newStep starts at 3; END or REDIRECT sets it
            // to 5, which counts as finished.
            int newStep = stepIndex + 1;
            String effect = null;
            String target = null;
            for (int i = 0; i < actions.length(); i++) {
                try {
                    JSONObject actionObj = actions.getJSONObject(i);
                    String actionAnswer = actionObj.getString("action");
                    String actionEffect = actionObj.getString("effect");
                    String platform = actionObj.getString("platform");

                    if (actionAnswer.equals("SUBMIT")) {
                        // A targeted effect is taken only when the action carries a target, and
                        // REDIRECT only for platform ANDROID; unknown effects are ignored and do
                        // not clear an earlier match.
                        if (actionEffect.equals("SKIP") || actionEffect.equals("TRACK_EVENT") || actionEffect.equals("IDENTIFY_USER") || (actionEffect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                            if (actionObj.has("target")) {
                                effect = actionEffect;
                                target = actionObj.getString("target");
                            }
                        } else if (actionEffect.equals("END")) {
                            effect = actionEffect;
                        }
                        // SUBMIT actions apply whatever was answered, so they skip the comparison
                        // with answers.
                        continue;
                    }

                    // Each chosen answer is compared with the action key; a duplicate answer only
                    // sets the same values again.
                    for (String answer : answers) {
                        if (actionAnswer.equals(answer)) {
                            if (actionEffect.equals("SKIP") || actionEffect.equals("TRACK_EVENT") || actionEffect.equals("IDENTIFY_USER") || (actionEffect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                                if (actionObj.has("target")) {
                                    effect = actionEffect;
                                    target = actionObj.getString("target");
                                }
                            } else if (actionEffect.equals("END")) {
                                effect = actionEffect;
                            }
                        }
                    }

                } catch (JSONException e) {
                    // Actions after a malformed one are not read, but an effect already found
                    // still applies.
                    e.printStackTrace();
                    break;
                }
            }
            // Only SKIP, END and REDIRECT change newStep; TRACK_EVENT and IDENTIFY_USER make a
            // side call and leave the default of stepIndex + 1.
            if (effect != null) {
                switch (effect) {
                    case "SKIP":
                        if (target != null) {
                            for (AnchorNode node : steps) {
                                // The last node with a matching id wins; an unknown id leaves
                                // newStep at stepIndex + 1.
                                if (node.id.equals(target)) newStep = steps.indexOf(node);
                            }
                        }
                        break;
                    case "END":
                        newStep = steps.size();
                        break;
                    case "REDIRECT":
                        // Setting newStep to size makes the submit below send end as true before
                        // the link is opened.
                        if (target != null) newStep = steps.size();
                        break;
                    case "TRACK_EVENT": {
                        if (target != null) {
                            try {
                                // The target is itself a JSON string holding eventName and
                                // optional properties; without properties an empty object is sent.
                                // A bad target is printed and the step still advances.
                                JSONObject targetJson = new JSONObject(target);
                                String eventName = targetJson.getString("eventName");
                                JSONObject properties = new JSONObject();
                                if (targetJson.has("properties")) properties = targetJson.getJSONObject("properties");
                                Plotline.track(eventName, properties);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                        break;
                    }
                    case "IDENTIFY_USER": {
                        if (target != null) {
                            try {
                                JSONObject targetJson = new JSONObject(target);
                                // The parsed target object is passed whole to identify.
                                Plotline.identify(targetJson);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                        break;
                    }
                }
            }

            if (!endSurvey) {
                // True only after END, REDIRECT, or when the answered step was the last; a SKIP to
                // a known id gives an index below size, so it is false.
                boolean end = (newStep == steps.size());
                JSONArray responses = new JSONArray();

                for (String response: answers){
                    responses.put(response);
                }

                // One submission per answered step, keyed by that step's id and carrying all
                // chosen answers.
                ApiRequests.submitStudyAnswer(studyId,
                        steps.get(stepIndex).id, //questionId
                        responses, //responses
                        end);

                if (end) {
                    try {
                        // The completion event carries the study's labels as tags when the study
                        // is in the store; otherwise the tags are null.
                        Study study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                        JSONObject tags = null;
                        if (study != null) {
                            tags = study.labels;
                        }
                        JSONObject studyObject = new JSONObject();
                        studyObject.put("studyId", studyId);
                        PlotlineUtils.trackEvent("Plotline Study Completed", studyObject, tags);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }

            if (effect != null && effect.equals("REDIRECT") && target != null) {
                try {
                    // The dialog closes before the view intent starts; if starting it throws,
                    // control falls to the finished branch below, which dismisses again or shows
                    // the thank-you view.
                    dismissSafely();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(target));
                    getContext().startActivity(intent);
                    return;
                } catch (Exception e) { e.printStackTrace(); }
            }

            if (newStep >= steps.size()) {
                if (!showThankYou){
                    dismissSafely();
                } else {
                    // The thank-you view gets the last step index; its delayed callback re-enters
                    // this listener with endSurvey true, which closes the dialog.
                    layout.removeView(stepView.getView());
                    ThankYouView thankYouView = new ThankYouView(getContext(), steps.size()-1, thankYouTitle, stepListener, hideBranding);
                    TransitionManager.beginDelayedTransition(layout, new Fade(Fade.IN));
                    layout.addView(thankYouView);
                }

            } else {
                // Example: answering step 1 of 4 with no matching action builds step 2 here; the
                // scroll is reset so the new question starts at the top.
                layout.removeView(stepView.getView());
                stepView = new ModalBuilder(getContext(), newStep, steps, stepListener, hideBranding);
                TransitionManager.beginDelayedTransition(layout, new Fade(Fade.IN));
                if (stepView.getView() != null) {
                    layout.addView(stepView.getView());
                    try {
                        scrollView.scrollTo(0, 0);
                    } catch (Exception e) { e.printStackTrace(); }
                } else {
                    // A step that yields no view ends the dialog rather than leaving an empty
                    // sheet.
                    dismissSafely();
                }
            }
        };
        if (steps == null || steps.size() == 0) {
            dismissSafely();
            return;
        }
        stepView = new ModalBuilder(getContext(), 0, steps, stepListener, hideBranding);
        if (stepView.getView() != null) {
            layout.addView(stepView.getView());
            try {
                // The sheet is expanded at once so the whole first step shows; in landscape a
                // configured width, given in dp with -1 meaning none, caps the sheet width in
                // pixels.
                getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                if (Plotline.getInstance().getStudyLandscapeWidth() != -1 && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int maxWidth = (int) DimensionUtils.dpToPx(Plotline.getInstance().getStudyLandscapeWidth());
                    getBehavior().setMaxWidth(maxWidth);
                }
            } catch (Exception e){ e.printStackTrace(); }
        } else {
            dismissSafely();
            return;
        }
    }

    /**
     * Gathers each step's media URL, skipping null or empty ones, then the url of each non-null
     * option icon, in step order and keeping duplicates. A JSON error stops the scan and returns
     * the URLs found so far.
     */
    public static List<String> collectImageUrls (List<AnchorNode> steps) {
        List<String> imageList = new ArrayList<>();
        try {
            for (AnchorNode node : steps) {
                String mediaUrl = node.mediaUrl;
                if (mediaUrl != null && !mediaUrl.isEmpty()) {
                    imageList.add(node.mediaUrl);
                }
                JSONArray options = node.options;
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    if (option.has("icon") && !option.isNull("icon")) {
                        imageList.add(option.getJSONObject("icon").getString("url"));
                    }
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }

        return imageList;
    }

    /**
     * The fields must be set before showSteps, because the listener reads them on every answer.
     */
    public void configure(final String id, final List<AnchorNode> steps, Boolean showThankYou, String thankYouTitle, Boolean hideBranding) {
        this.studyId = id;
        this.steps = steps;
        this.showThankYou = showThankYou;
        this.thankYouTitle = thankYouTitle;
        this.hideBranding = hideBranding;
        showSteps();
    }

    /**
     * Constructs and configures in one call, so the returned dialog already holds step 0 or has
     * been dismissed; it is not shown here.
     */
    public static StudyModalDialog create(Context context, String id, List<AnchorNode> steps, Boolean showThankYou, String thankYouTitle, Boolean hideBranding) {
        StudyModalDialog modal = new StudyModalDialog(context);
        modal.configure(id, steps, showThankYou, thankYouTitle, hideBranding);
        return modal;
    }

    /**
     * Any exception from dismiss is printed and dropped, so the listener can go on after closing.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e){ e.printStackTrace(); }
    }
}
