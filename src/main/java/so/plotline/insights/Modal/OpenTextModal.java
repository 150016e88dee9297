/*
 * Shows one free-text survey question as a `LinearLayout` that is fully set up in its constructor
 * from the node at the given index. The constructor inflates its layout and colours each part by
 * theme key through `StringUtils`. It then shows either the node's image or other media, sets the
 * title, description, progress bar and branding label, and wires two buttons. Both buttons report
 * to the `RatingListener` with the node's type and index. Close sends true with an empty list.
 * Finish sends false with a one-item list holding whatever text the field contains at the moment
 * of the click.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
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

public class OpenTextModal extends LinearLayout {
    public RatingListener listener;
    public Integer index;
    public AnchorNode model;

    public OpenTextModal(Context context, Integer inputIndex, List<AnchorNode> nodes, RatingListener outsideListener, Boolean hideBranding) {
        super(context);
        listener = outsideListener;
        index = inputIndex;
        // `index` must be a valid position in `nodes`, since the node is read before anything
        // else.
        model = nodes.get(index);

        // `inflate` attaches the layout to this view, so every `findViewById` below resolves
        // children of this layout and must run after this call.
        inflate(getContext(), R.layout.plotline_open_text_layout, this);
        LinearLayout rootLayout = findViewById(R.id.open_text_layout);
        rootLayout.setBackgroundColor(StringUtils.getThemeColor(getContext(), StringUtils.BACKGROUND_KEY, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> outsideListener.onAnswer(model.type, inputIndex, true, new ArrayList<>()));
        int descriptionColor = StringUtils.getThemeColor(getContext(), StringUtils.DESCRIPTION_KEY, R.color.plotline_description);
        closeButton.setImageDrawable(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        ImageView imageView = findViewById(R.id.question_image);
        // A null or empty image URL falls through to the media branch; the two branches are
        // exclusive, so a node with an image URL never reaches `renderMedia`.
        if (model.imageUrl != null && !model.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.parseDimension(model.imageWidth);
            // A width that parses to zero or less keeps the width the layout already gives the
            // image.
            if (width > 0) {
                imageView.getLayoutParams().width = width;
            }
            DimensionUtils.loadImage(model.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            // With no image URL the image view is removed from layout, and media rendering goes to
            // `StoryViewUtils` with the content container and the loader view.
            StoryViewUtils.renderMedia(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), model);
        }

        TextView questionTextView = findViewById(R.id.question_text);
        int titleColor = StringUtils.getThemeColor(getContext(), StringUtils.TITLE_KEY, R.color.plotline_title);
        StoryViewUtils.applyTextStyle(questionTextView, model.title, titleColor, "TEXT_TYPE_TITLE");
        questionTextView.setText(model.title);

        TextView descriptionView = findViewById(R.id.description_text);
        StoryViewUtils.applyTextStyle(descriptionView, model.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // `description` must be non-null because `equals` is called on it; an empty string hides
        // the view and leaves its text unset.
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
        // Integer percent of steps reached, counting one more step than there are nodes; with 4
        // nodes, index 0 gives 100/5 = 20 and index 3 gives 400/5 = 80. So a valid index always
        // yields less than 100.
        Integer percentProgress = ((inputIndex + 1) * 100) / (nodes.size() + 1);
        progressBar.setProgress(percentProgress);

        TextView plotLineText = findViewById(R.id.plotline);
        plotLineText.setTextColor(descriptionColor);
        // hideBranding must be non-null: the comparison with true unboxes it.
        if (hideBranding == true) {
            plotLineText.setVisibility(GONE);
        }

        // The field's hint comes from the node, and its border, fill and hint colours come from
        // the option and description theme keys.
        EditText openText = findViewById(R.id.open_text);
        openText.setHint(model.hint);
        int optionBorderColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_BORDER_KEY, R.color.plotline_option_border);
        int optionBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_BACKGROUND_KEY, R.color.plotline_option_background);
        int optionTextColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_TEXT_KEY, R.color.plotline_option_text);
        openText.setBackground(StringUtils.getBorderedDrawable(getContext(), R.drawable.plotline_textbg, optionBorderColor, 1, optionBackgroundColor));
        openText.setHintTextColor(descriptionColor);
        // Styles the input using the text it holds at construction time, with the option text
        // colour.
        StoryViewUtils.applyTextStyle(openText, openText.getText().toString(), optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        TextView questionFinishButton = findViewById(R.id.finish_button);
        int buttonBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.BUTTON_BACKGROUND_KEY, R.color.plotline_button_background);
        questionFinishButton.setBackground(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_button_black, buttonBackgroundColor));
        int buttonTextColor = StringUtils.getThemeColor(getContext(), StringUtils.BUTTON_TEXT_KEY, R.color.plotline_button_text);
        StoryViewUtils.applyTextStyle(questionFinishButton, model.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        questionFinishButton.setText(model.buttonText);
        questionFinishButton.setVisibility(VISIBLE);
        // The text is read at click time, not at construction; an empty field still sends a
        // one-item list whose item is an empty string.
        questionFinishButton.setOnClickListener(view -> {
            List<String> selectedOptions = new ArrayList<String>();
            selectedOptions.add(openText.getText().toString());
            outsideListener.onAnswer(model.type, inputIndex, false, selectedOptions);
        });
    }
}
