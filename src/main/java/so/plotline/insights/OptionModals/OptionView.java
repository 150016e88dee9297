package so.plotline.insights.OptionModals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StoryViewUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.R;

/**
 * One tappable answer row of a single-choice question; a tap marks the row selected and reports
 * the option's id at once.
 */
public class OptionView extends LinearLayout {

    public interface OnOptionSelectedListener {
        void onOptionSelected(String optionId);
    }

    /**
     * An empty iconUrl hides the icon; otherwise the icon is shown iconSize dp square.
     */
    public OptionView(Context context, String optionId, String optionText, String iconUrl, int iconSize, OnOptionSelectedListener listener) {
        super(context);
        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);

        // Theme colours are read once, at construction; a later theme change does not reach an
        // existing row.
        int optionBorderColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_BORDER_KEY, R.color.plotline_option_border);
        int optionBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_BACKGROUND_KEY, R.color.plotline_option_background);
        int optionTextColor = StringUtils.getThemeColor(getContext(), StringUtils.OPTION_TEXT_KEY, R.color.plotline_option_text);

        LinearLayout optionLayout = findViewById(R.id.ll_option);
        optionLayout.setBackground(StringUtils.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor));

        TextView optionTextView = findViewById(R.id.option_text);
        StoryViewUtils.applyTextStyle(optionTextView, optionText, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
        optionTextView.setText(optionText);

        ImageView optionImage = findViewById(R.id.option_image);
        // iconUrl must not be null, since isEmpty is called on it; empty means no icon.
        if (iconUrl.isEmpty()) {
            optionImage.setVisibility(View.GONE);
        } else {
            int size = (int) DimensionUtils.dpToPx(iconSize);
            // The size is set before loading, so the image is laid out at iconSize dp whatever its
            // source dimensions.
            optionImage.getLayoutParams().width = size;
            optionImage.getLayoutParams().height = size;
            DimensionUtils.loadImage(iconUrl, context, optionImage);
        }

        // Every tap, repeated ones included, reports optionId again, so listener must not be null.
        // Nothing in this view puts back the unselected background.
        optionLayout.setOnClickListener(view -> {
            // The selected background uses the text colour as its border, as the rating views do.
            optionLayout.setBackground(StringUtils.getBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, optionTextColor, 1, optionBackgroundColor));
            listener.onOptionSelected(optionId);
        });
    }
}
