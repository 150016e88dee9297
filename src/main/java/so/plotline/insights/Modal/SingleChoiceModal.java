/*
 * Shows a single-choice survey question where one tap on an option answers it at once. The
 * constructor copies the node's JSON options into `options` and inflates and themes the layout. It
 * then shows an image or other media, the title, description and branding, adds one `OptionView`
 * per usable option, and sets the progress bar last. There is no finish button. Each option's
 * callback reports false with a one-item list holding the value the `OptionView` passes back,
 * while close reports true with an empty list.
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

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StoryViewUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.OptionModals.OptionView;
import so.plotline.insights.R;

public class SingleChoiceModal extends LinearLayout {
    public RatingListener listener;
    public Integer index;
    /**
     * Options of the current node, parsed once in the constructor and used only to build option
     * rows.
     */
    public List<JSONObject> options;
    public AnchorNode model;

    public SingleChoiceModal(Context context, Integer inputIndex, List<AnchorNode> nodes, RatingListener outsideListener, Boolean hideBranding) {
        super(context);
        listener = outsideListener;
        index = inputIndex;
        model = nodes.get(index);
        options = new ArrayList<>();
        // Copies each element of the node's options array in order; an element that is not a JSON
        // object is logged and skipped, so `options` can be shorter than the array.
        for (int i = 0; i < model.optionsArray.length(); ++i) {
            try {
                options.add(model.optionsArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Inflation attaches the layout to this view and must precede every `findViewById` below.
        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);
        LinearLayout rootLayout = findViewById(R.id.plotline_multi_choice_single_correct_layout);
        rootLayout.setBackgroundColor(StringUtils.getThemeColor(getContext(), StringUtils.BACKGROUND_KEY, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> outsideListener.onAnswer(model.type, inputIndex, true, new ArrayList<>()));
        int descriptionColor = StringUtils.getThemeColor(getContext(), StringUtils.DESCRIPTION_KEY, R.color.plotline_description);
        closeButton.setImageDrawable(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        ImageView imageView = findViewById(R.id.question_image);
        if (model.imageUrl != null && !model.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.parseDimension(model.imageWidth);
            // A parsed width of zero or less keeps the layout's image width.
            if (width > 0) {
                imageView.getLayoutParams().width = width;
            }
            DimensionUtils.loadImage(model.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Without an image URL the image is hidden and media rendering is passed to
            // `StoryViewUtils` with the content container and loader.
            imageView.setVisibility(View.GONE);
            StoryViewUtils.renderMedia(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), model);
        }

        LinearLayout optionsLayout = findViewById(R.id.options_layout);

        TextView questionTextView = findViewById(R.id.question_text);
        int titleColor = StringUtils.getThemeColor(getContext(), StringUtils.TITLE_KEY, R.color.plotline_title);
        StoryViewUtils.applyTextStyle(questionTextView, model.title, titleColor, "TEXT_TYPE_TITLE");
        questionTextView.setText(model.title);

        TextView descriptionView = findViewById(R.id.description_text);
        StoryViewUtils.applyTextStyle(descriptionView, model.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // `description` must be non-null for `equals`; an empty string hides the view.
        if (model.description.equals("")) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setText(model.description);
        }

        TextView plotLineText = findViewById(R.id.plotline);
        plotLineText.setTextColor(descriptionColor);
        // hideBranding must be non-null: the comparison with true unboxes it.
        if (hideBranding == true) {
            plotLineText.setVisibility(GONE);
        }

        // Rows are added in the same order as the options array. An option whose JSON fails any
        // lookup below is logged and left out, and the remaining options still appear.
        for (JSONObject opt : options) {
            try {
                // A missing or JSON-null icon yields an empty URL and size 0. An icon object
                // without a `url` string or `size` int throws, which drops that whole option.
                JSONObject icon = opt.has("icon") && !opt.isNull("icon") ? opt.getJSONObject("icon") : null;
                String iconUrl = icon != null ? icon.getString("url") : "";
                int iconSize = icon != null ? icon.getInt("size") : 0;

                // `optionId` and `optionText` are required; if either is missing the `OptionView`
                // is never built or added.
                OptionView optionView = new OptionView(context, opt.getString("optionId"), opt.getString("optionText"), iconUrl, iconSize, selected -> {
                    List<String> selectedOptions = new ArrayList<String>();
                    selectedOptions.add(selected);
                    // Each tap sends a fresh one-item list, so a second tap reports again rather
                    // than adding to the first answer.
                    outsideListener.onAnswer(model.type, inputIndex, false, selectedOptions);
                });
                optionsLayout.addView(optionView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressColor = StringUtils.getThemeColor(getContext(), StringUtils.PROGRESS_VALUE_KEY, R.color.plotline_progress_value);
        int progressBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.PROGRESS_BACKGROUND_KEY, R.color.plotline_progress_background);
        StringUtils.setProgressColor(progressBar, progressColor);
        StringUtils.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // Same integer progress formula as the other steps; for example, index 0 of 2 nodes gives
        // 100/3 = 33.
        Integer percentProgress = ((inputIndex + 1) * 100) / (nodes.size() + 1);
        progressBar.setProgress(percentProgress);
    }
}
