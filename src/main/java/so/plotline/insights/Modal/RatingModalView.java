/*
 * Builds one on-screen rating question from ratings.get(pos). It inflates the shared rating layout
 * and colors it with theme colors looked up through StringUtils, then shows either an image or
 * other media, the title, an optional description, a progress bar and optional branding. After
 * that it adds one tappable button for each integer from rangeStart to rangeEnd. A tap restyles
 * that button as selected and, after 500 ms on responseHandler, sends the score as a string to the
 * RatingListener. The close button reports at once, with true and an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class RatingModalView extends LinearLayout {
    public RatingListener listener;
    public Integer position;
    public AnchorNode rating;
    /**
     * Handler() binds to the looper of the thread that builds the view, so delayed responses run
     * on that thread; one handler is shared by all buttons, so only one response is pending at a
     * time.
     */
    public Handler responseHandler = new Handler();

    /**
     * pos must be a valid index into ratings; the list size is also used for the progress bar.
     */
    public RatingModalView(Context context, Integer pos, List<AnchorNode> ratings, RatingListener listener, Boolean hideBranding) {
        super(context);
        this.listener = listener;
        this.position = pos;
        this.rating = ratings.get(pos);

        LinearLayout.inflate(getContext(), R.layout.plotline_rating_layout, this);
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        int bgColor = StringUtils.getThemeColor(getContext(), StringUtils.backgroundColor, R.color.plotline_background);
        ratingLayout.setBackgroundColor(bgColor);

        ImageView closeButton = findViewById(R.id.close_button);
        // Closing reports the question with the flag true and no answers, without any delay.
        closeButton.setOnClickListener(v -> listener.onResponse(rating.questionId, pos, true, new ArrayList<String>()));
        int descColor = StringUtils.getThemeColor(getContext(), StringUtils.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descColor));

        ImageView mediaImageView = findViewById(R.id.question_image);
        // A non-empty imageUrl shows the image; otherwise the image view is hidden and
        // StoryViewUtils.renderMedia fills ll_content with the node's other media.
        if (rating.imageUrl != null && !rating.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.toPixels(rating.imageWidth);
            // A width of zero or less keeps the width from the layout file; only a positive
            // converted width overrides it.
            if (width > 0) {
                ViewGroup.LayoutParams params = mediaImageView.getLayoutParams();
                params.width = width;
            }
            DimensionUtils.loadImage(rating.imageUrl, context, mediaImageView);
            mediaImageView.setVisibility(View.VISIBLE);
        } else {
            mediaImageView.setVisibility(View.GONE);
            LinearLayout contentLayout = findViewById(R.id.ll_content);
            ImageView mediaVideoView = findViewById(R.id.study_video_loader);
            StoryViewUtils.renderMedia(context, contentLayout, mediaVideoView, rating);
        }

        TextView questionTv = findViewById(R.id.question_text);
        int titleColor = StringUtils.getThemeColor(getContext(), StringUtils.titleColor, R.color.plotline_title);
        StoryViewUtils.applyTextStyle(questionTv, rating.title, titleColor, "TEXT_TYPE_TITLE");
        questionTv.setText(rating.title);
        TextView descTv = findViewById(R.id.description_text);
        StoryViewUtils.applyTextStyle(descTv, rating.description, descColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides the view entirely instead of leaving a blank line.
        if (rating.description.equals(""))
            descTv.setVisibility(View.GONE);
        else
            descTv.setText(rating.description);

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressColor = StringUtils.getThemeColor(getContext(), StringUtils.progressValueColor, R.color.plotline_progress_value);
        int progressBackgroundColor = StringUtils.getThemeColor(getContext(), StringUtils.progressBackgroundColor, R.color.plotline_progress_background);
        StringUtils.setProgressColor(progressBar, progressColor);
        StringUtils.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // Integer math counts this step among size + 1 steps: pos 0 of 3 ratings gives 1 * 100 / 4
        // = 25, and pos 2 gives 300 / 4 = 75.
        int progress = (pos + 1) * 100 / (ratings.size() + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descColor);
        if (hideBranding)
            plotline.setVisibility(View.GONE);

        LinearLayout ratingsLayout = findViewById(R.id.ll_ratings);
        LinearLayout llLabel = findViewById(R.id.ll_label);
        TextView lowLabel = findViewById(R.id.low_label);
        TextView highLabel = findViewById(R.id.high_label);

        int ratingTextColor = StringUtils.getThemeColor(getContext(), StringUtils.optionTextColor, R.color.plotline_option_text);
        int ratingBorderColor = StringUtils.getThemeColor(getContext(), StringUtils.optionBorderColor, R.color.plotline_option_border);
        int ratingBgColor = StringUtils.getThemeColor(getContext(), StringUtils.optionBackgroundColor, R.color.plotline_option_background);
        // Converts 60 dp to pixels, rounding to nearest: at density 2.0, 60 * 2.0 + 0.5 = 120.5,
        // which truncates to 120 px.
        int buttonHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);

        //LOW AND HIGH LABEL
        if (rating.lowLabel.equals("") || rating.highLabel.equals(""))
            llLabel.setVisibility(View.GONE);
        else {
            lowLabel.setText(rating.lowLabel);
            highLabel.setText(rating.highLabel);
        }
        StoryViewUtils.applyTextStyle(lowLabel, rating.lowLabel, ratingTextColor, "TEXT_TYPE_OPTION_TEXT");
        StoryViewUtils.applyTextStyle(highLabel, rating.highLabel, ratingTextColor, "TEXT_TYPE_OPTION_TEXT");
        highLabel.setGravity(Gravity.END);

        // A 0-10 scale with the flag set is shown as a coloured NPS scale
        boolean nps;
        if (rating.npsEnabled && rating.rangeStart == 0 && rating.rangeEnd == 10)
            nps = true;
        else
            nps = false;
        // Both ends are inclusive, so 0 to 10 makes 11 buttons; each has weight 1, so they share
        // the row width equally.
        for (int i = rating.rangeStart; i <= rating.rangeEnd; i++) {
            // A final copy of the loop value, so each click lambda keeps its own score.
            final int score = i;
            TextView ratingButton = new TextView(context);
            ratingButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight, 1));
            ratingButton.setText(String.valueOf(i));
            ratingButton.setTextColor(ratingTextColor);
            ratingButton.setGravity(Gravity.CENTER);
            ratingButton.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));
            // i always equals score here, so only the comparison with the range ends matters:
            // the first and last buttons get the rounded end shapes.
            if (i == score && score == rating.rangeStart) {
                ratingButton.setBackground(StringUtils.getShapeDrawable(getContext(), R.drawable.plotline_ratingitemleftbg,
                        ratingBorderColor, 1, ratingBgColor));
            } else if (i == score && score == rating.rangeEnd) {
                ratingButton.setBackground(StringUtils.getShapeDrawable(getContext(), R.drawable.plotline_ratingitemrightbg,
                        ratingBorderColor, 1, ratingBgColor));
            } else {
                ratingButton.setBackground(StringUtils.getShapeDrawable(getContext(), R.drawable.plotline_ratingitembg,
                        ratingBorderColor, 1, ratingBgColor));
            }
            // In NPS mode the background set above is replaced: the band color fills the shape,
            // the border takes the screen background color, and the text is white and larger.
            if (nps) {
                int drawable;
                ratingButton.setTextColor(Color.WHITE);
                ratingButton.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
                int color;
                // Bands for the 0 to 10 scale: 0 to 6 use detractorColor, 7 and 8 use
                // passiveColor, 9 and 10 use promoterColor; each must be a string that
                // Color.parseColor accepts.
                if (i <= 6) {
                    color = Color.parseColor(rating.detractorColor);
                } else if (i <= 8) {
                    color = Color.parseColor(rating.passiveColor);
                } else {
                    color = Color.parseColor(rating.promoterColor);
                }
                if (i == score && score == rating.rangeStart) {
                    drawable = R.drawable.plotline_ratingitemleftbg;
                } else if (i == score && score == rating.rangeEnd) {
                    drawable = R.drawable.plotline_ratingitemrightbg;
                } else {
                    drawable = R.drawable.plotline_ratingitembg;
                }
                ratingButton.setBackground(StringUtils.getShapeDrawable(getContext(), drawable, bgColor, 1, color));
            }
            // Everything needed to restyle and report is captured here, so selectRating reads only
            // rating from the view's own fields.
            ratingButton.setOnClickListener(v -> selectRating(score, ratingButton, ratingTextColor, ratingBgColor, nps, listener, pos, v));
            ratingsLayout.addView(ratingButton);
        }
    }

    /**
     * Picks the selected end shape from the score, using the text color as the border; in NPS mode
     * that result is then overwritten with the unselected shape, bordered and filled in the band
     * color.
     */
    private void selectRating(int score, TextView ratingButton, int ratingTextColor, int ratingBgColor, boolean nps, RatingListener listener, Integer pos, View v) {
        int bg;
        int drawable;
        if (score == rating.rangeStart) {
            bg = R.drawable.plotline_ratingitemleftbgselected;

        } else if (score == rating.rangeEnd) {
            bg = R.drawable.plotline_ratingitemrightbgselected;
        } else {
            bg = R.drawable.plotline_ratingitembgselected;
        }
        ratingButton.setBackground(StringUtils.getShapeDrawable(getContext(), bg, ratingTextColor, 1, ratingBgColor));
        if (nps) {
            int color;
            if (score <= 6) {
                color = Color.parseColor(rating.detractorColor);
            } else if (score <= 8) {
                color = Color.parseColor(rating.passiveColor);
            } else {
                color = Color.parseColor(rating.promoterColor);
            }
            if (score == rating.rangeStart) {
                drawable = R.drawable.plotline_ratingitemleftbg;
            } else if (score == rating.rangeEnd) {
                drawable = R.drawable.plotline_ratingitemrightbg;
            } else {
                drawable = R.drawable.plotline_ratingitembg;
            }
            ratingButton.setBackground(StringUtils.getShapeDrawable(getContext(), drawable, color, 1, color));
        }
        // A later tap within the 500 ms delay replaces the pending response.
        responseHandler.removeCallbacksAndMessages(null);
        // The delayed task sends a one-element list holding the score, such as "7", with the flag
        // false.
        responseHandler.postDelayed(() -> {
            List<String> resp = new ArrayList<>();
            resp.add(String.valueOf(score));
            listener.onResponse(rating.questionId, pos, false, resp);
        }, 500);
    }
}
