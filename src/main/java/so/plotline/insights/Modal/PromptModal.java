/*
 * Shows one survey prompt step as a `LinearLayout` that is fully set up in its constructor: title,
 * description, an image or other media, a progress bar, a branding label and a single button, with
 * no input field. Layout inflation, theming, the media choice and the progress formula follow the
 * same steps as `OpenTextModal`. Close reports true with an empty list. The button reports false
 * with the fixed one-item list containing "SUBMIT", so every press sends the same answer.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StoryViewUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.R;

public class PromptModal extends LinearLayout {
    public RatingListener listener;
    public Integer index;
    public AnchorNode model;

    public PromptModal(Context context, Integer inputIndex, List<AnchorNode> nodes, RatingListener outsideListener, Boolean hideBranding) {
        super(context);
        listener = outsideListener;
        index = inputIndex;
        // `index` must be a valid position in `nodes`; the node is read before the layout exists.
        model = nodes.get(index);

        // Inflating attaches the layout to this view; every `findViewById` below depends on it
        // running first.
        inflate(getContext(), R.layout.plotline_prompt_layout, this);
        LinearLayout rootLayout = findViewById(R.id.prompt_layout);
        rootLayout.setBackgroundColor(StringUtils.getThemeColor(getContext(), StringUtils.BACKGROUND_KEY, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> outsideListener.onAnswer(model.type, inputIndex, true, new ArrayList<>()));
        int descriptionColor = StringUtils.getThemeColor(getContext(), StringUtils.DESCRIPTION_KEY, R.color.plotline_description);
        closeButton.setImageDrawable(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        ImageView imageView = findViewById(R.id.question_image);
        if (model.imageUrl != null && !model.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.parseDimension(model.imageWidth);
            // A parsed width of zero or less leaves the layout's own image width unchanged.
            if (width > 0) {
                imageView.getLayoutParams().width = width;
            }
            DimensionUtils.loadImage(model.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Without an image URL the image view is hidden and media rendering is passed to
            // `StoryViewUtils` along with the content container and loader.
            imageView.setVisibility(View.GONE);
            StoryViewUtils.renderMedia(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), model);
        }

        TextView questionTextView = findViewById(R.id.question_text);
        int titleColor = StringUtils.getThemeColor(getContext(), StringUtils.TITLE_KEY, R.color.plotline_title);
        StoryViewUtils.applyTextStyle(questionTextView, model.title, titleColor, "TEXT_TYPE_TITLE");
        questionTextView.setText(model.title);

        TextView descriptionView = findViewById(R.id.description_text);
        StoryViewUtils.applyTextStyle(descriptionView, model.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // `description` must be non-null for this `equals` call; an empty description hides the
        // view instead of showing blank text.
        if (model.description.equals("")) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setText(model.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressColor = StringUtils.getThemeColor(getContext(), StringUtils.PROGRESS_VALUE_KEY, R.color.plotline_progress_value);
        int progressBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.PROGRESS_BACKGROUND_KEY, R.color.plotline_progress_background);
        StringUtils.setProgressColor(progressBar, progressColor);
        StringUtils.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // Integer division over one more than the node count; for example, index 1 of 3 nodes
        // gives 200/4 = 50, and the last index gives 300/4 = 75.
        Integer percentProgress = ((inputIndex + 1) * 100) / (nodes.size() + 1);
        progressBar.setProgress(percentProgress);

        TextView plotLineText = findViewById(R.id.plotline);
        plotLineText.setTextColor(descriptionColor);
        // The branding label keeps the description colour and stays visible unless `hideBranding`
        // is true.
        if (hideBranding == true) {
            plotLineText.setVisibility(GONE);
        }

        TextView questionFinishButton = findViewById(R.id.finish_button);
        int buttonBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.BUTTON_BACKGROUND_KEY, R.color.plotline_button_background);
        questionFinishButton.setBackground(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_button_black, buttonBackgroundColor));
        int buttonTextColor = StringUtils.getThemeColor(getContext(), StringUtils.BUTTON_TEXT_KEY, R.color.plotline_button_text);
        StoryViewUtils.applyTextStyle(questionFinishButton, model.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        questionFinishButton.setText(model.buttonText);
        questionFinishButton.setVisibility(VISIBLE);
        questionFinishButton.setOnClickListener(view -> {
            List<String> selectedOptions = new ArrayList<String>();
            // The answer is the constant "SUBMIT", not text entered by the user.
            selectedOptions.add("SUBMIT");
            outsideListener.onAnswer(model.type, inputIndex, false, selectedOptions);
        });
    }
}
