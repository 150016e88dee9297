/*
 * Builds the view for one multi-select question from the AnchorNode at the given index. It themes
 * the frame, shows the question image or other media, adds a checkbox row for each option that
 * parses, and fills a progress bar from the index. Checkbox changes keep the selected set and the
 * row background in step. The close button reports through the RatingListener with the dismissed
 * flag true and an empty list; the finish button reports false and the ticked ids in option order.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StoryViewUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.R;

/**
 * One question of a survey flow where the user ticks any number of options; the ticked option ids
 * are submitted, in option order, when the finish button is pressed.
 */
public class MultiChoiceModal extends LinearLayout {
    public RatingListener listener;
    public Integer index;
    public List<JSONObject> options;
    public AnchorNode model;
    /**
     * Ids of the currently ticked options, changed only by the checkbox listeners; being a set, it
     * carries no order, so the finish button rebuilds the order from options.
     */
    public Set<String> selected = new HashSet<>();

    public MultiChoiceModal(Context context, Integer inputIndex, List<AnchorNode> nodes, RatingListener outsideListener, Boolean hideBranding) {
        super(context);
        listener = outsideListener;
        index = inputIndex;
        // nodes must hold a question at index; an out-of-range index throws before any view is
        // built.
        model = nodes.get(index);
        options = new ArrayList<>();
        // Entries of optionsArray that are not JSON objects are printed and skipped, so options
        // keeps the valid ones in order; an empty array gives a question with no rows.
        for (int i = 0; i < model.optionsArray.length(); ++i) {
            try {
                options.add(model.optionsArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The layout must be inflated into this view first, since every findViewById call below
        // looks up its children.
        inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);
        LinearLayout rootLayout = findViewById(R.id.plotline_multi_choice_multi_correct_layout);
        rootLayout.setBackgroundColor(StringUtils.getThemeColor(getContext(), StringUtils.BACKGROUND_KEY, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        // Dismissing reports true with an empty answer list, whatever boxes are ticked.
        closeButton.setOnClickListener(view -> outsideListener.onAnswer(model.type, inputIndex, true, new ArrayList<>()));
        // One description colour is reused for the close icon, the description text and the
        // branding line.
        int descriptionColor = StringUtils.getThemeColor(getContext(), StringUtils.DESCRIPTION_KEY, R.color.plotline_description);
        closeButton.setImageDrawable(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        ImageView imageView = findViewById(R.id.question_image);
        // A question image takes priority; only when imageUrl is empty is the node's other media
        // rendered into the content area, with the loader view passed along.
        if (model.imageUrl != null && !model.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.parseDimension(model.imageWidth);
            // A width that parses to zero or less leaves the layout's own width in place;
            // imageWidth is 0 when the question gives none.
            if (width > 0) {
                imageView.getLayoutParams().width = width;
            }
            DimensionUtils.loadImage(model.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            StoryViewUtils.renderMedia(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), model);
        }

        TextView questionTextView = findViewById(R.id.question_text);
        int titleColor = StringUtils.getThemeColor(getContext(), StringUtils.TITLE_KEY, R.color.plotline_title);
        StoryViewUtils.applyTextStyle(questionTextView, model.title, titleColor, "TEXT_TYPE_TITLE");
        questionTextView.setText(model.title);

        TextView descriptionView = findViewById(R.id.description_text);
        StoryViewUtils.applyTextStyle(descriptionView, model.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description defaults to "" in AnchorNode, so an absent description hides the view
        // instead of showing empty text.
        if (model.description.equals("")) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setText(model.description);
        }

        TextView plotLineText = findViewById(R.id.plotline);
        plotLineText.setTextColor(descriptionColor);
        if (hideBranding) {
            plotLineText.setVisibility(GONE);
        }

        int optionBorderColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_BORDER_KEY, R.color.plotline_option_border);
        int optionBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_BACKGROUND_KEY, R.color.plotline_option_background);
        int optionTextColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_TEXT_KEY, R.color.plotline_option_text);
        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        for (JSONObject opt : options) {
            try {
                // Same option parsing as SingleChoiceModal: a bad entry drops only that option.
                JSONObject icon = opt.has("icon") && !opt.isNull("icon") ? opt.getJSONObject("icon") : null;
                // Without an icon, iconUrl is "" and the image is hidden below; with one, both url
                // and size must be present or the whole option is dropped by the catch.
                String iconUrl = icon != null ? icon.getString("url") : "";
                int iconSize = icon != null ? icon.getInt("size") : 0;
                String optionId = opt.getString("optionId");
                String optionText = opt.getString("optionText");

                // Inflated with attachToRoot false so the row gets optionsLayout's layout params
                // but is added only after it is fully set up.
                View row = LayoutInflater.from(context).inflate(R.layout.plotline_multi_correct_option_layout, optionsLayout, false);
                LinearLayout optionLayout = row.findViewById(R.id.ll_option);
                optionLayout.setBackground(StringUtils.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor));
                TextView optionTextView = row.findViewById(R.id.option_text);
                StoryViewUtils.applyTextStyle(optionTextView, optionText, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
                optionTextView.setText(optionText);
                ImageView optionImage = row.findViewById(R.id.option_image);
                if (iconUrl.isEmpty()) {
                    optionImage.setVisibility(GONE);
                } else {
                    // The icon size is in dp, converted to pixels and used for both width and
                    // height.
                    int size = (int) DimensionUtils.dpToPx(iconSize);
                    optionImage.getLayoutParams().width = size;
                    optionImage.getLayoutParams().height = size;
                    DimensionUtils.loadImage(iconUrl, context, optionImage);
                }
                CheckBox checkBox = row.findViewById(R.id.checkbox);
                // A ticked row gets the selected background with the option text colour as its
                // border; unticking restores the normal background and border colour.
                checkBox.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) {
                        selected.add(optionId);
                        optionLayout.setBackground(StringUtils.getBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, optionTextColor, 1, optionBackgroundColor));
                    } else {
                        selected.remove(optionId);
                        optionLayout.setBackground(StringUtils.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor));
                    }
                });
                // Tapping anywhere on the row toggles the checkbox, which fires the listener
                // above, so the set and the background change through a single path.
                optionLayout.setOnClickListener(view -> checkBox.toggle());
                optionsLayout.addView(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressColor = StringUtils.getThemeColor(getContext(), StringUtils.PROGRESS_VALUE_KEY, R.color.plotline_progress_value);
        int progressBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.PROGRESS_BACKGROUND_KEY, R.color.plotline_progress_background);
        StringUtils.setProgressColor(progressBar, progressColor);
        StringUtils.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // Integer division over nodes.size() + 1 keeps the bar below 100 on the last question:
        // with 4 questions, index 0 gives 100 / 5 = 20 and index 3 gives 400 / 5 = 80.
        Integer percentProgress = ((inputIndex + 1) * 100) / (nodes.size() + 1);
        progressBar.setProgress(percentProgress);

        TextView questionFinishButton = findViewById(R.id.finish_button);
        int buttonBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.BUTTON_BACKGROUND_KEY, R.color.plotline_button_background);
        questionFinishButton.setBackground(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_button_black, buttonBackgroundColor));
        int buttonTextColor = StringUtils.getThemeColor(getContext(), StringUtils.BUTTON_TEXT_KEY, R.color.plotline_button_text);
        StoryViewUtils.applyTextStyle(questionFinishButton, model.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        questionFinishButton.setText(model.buttonText);
        questionFinishButton.setVisibility(VISIBLE);
        questionFinishButton.setOnClickListener(view -> {
            // Walks options rather than selected so ids come out in display order: ticking b then
            // a still submits [a, b]; nothing ticked sends an empty list.
            List<String> selectedOptions = new ArrayList<String>();
            for (JSONObject opt : options) {
                String optionId = opt.optString("optionId");
                if (selected.contains(optionId)) selectedOptions.add(optionId);
            }
            // false marks a submitted answer, as against the close button's true.
            outsideListener.onAnswer(model.type, inputIndex, false, selectedOptions);
        });
    }
}
