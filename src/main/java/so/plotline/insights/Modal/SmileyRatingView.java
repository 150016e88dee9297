/*
 * Builds one rating question in which each choice is an entry of rating.options shown by its
 * "smiley" text. It uses the same layout, theming, media, title, description, progress and
 * branding steps as the numeric rating screen, but the low/high label row is always hidden. Each
 * option becomes a weighted button, with rounded shapes on the first and last. A tap marks it
 * selected, and 500 ms later the response handler reports the option's index, not its smiley text,
 * to the RatingListener.
 */
package so.plotline.insights.Modal;

import android.content.Context;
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

import org.json.JSONException;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StoryViewUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.R;

public class SmileyRatingView extends LinearLayout {
    public RatingListener listener;
    public Integer position;
    public AnchorNode rating;
    /**
     * Created on the constructing thread's looper; shared by every option, so clearing it cancels
     * whichever answer is still waiting.
     */
    public Handler responseHandler = new Handler();

    public SmileyRatingView(Context context, Integer pos, List<AnchorNode> ratings, RatingListener listener, Boolean hideBranding) {
        super(context);
        this.listener = listener;
        this.position = pos;
        // pos must index into ratings; this.rating is read later by the click handlers.
        this.rating = ratings.get(pos);

        LinearLayout.inflate(getContext(), R.layout.plotline_rating_layout, this);
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        int bgColor = StringUtils.getThemeColor(getContext(), StringUtils.backgroundColor, R.color.plotline_background);
        ratingLayout.setBackgroundColor(bgColor);

        ImageView closeButton = findViewById(R.id.close_button);
        // Closing reports true with an empty answer list, without any delay.
        closeButton.setOnClickListener(v -> listener.onResponse(rating.questionId, pos, true, new ArrayList<String>()));
        int descriptionColor = StringUtils.getThemeColor(getContext(), StringUtils.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        ImageView mediaImageView = findViewById(R.id.question_image);
        if (rating.imageUrl != null && !rating.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.toPixels(rating.imageWidth);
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
        StoryViewUtils.applyTextStyle(descTv, rating.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        if (rating.description.equals(""))
            descTv.setVisibility(View.GONE);
        else
            descTv.setText(rating.description);

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressBarColor = StringUtils.getThemeColor(getContext(), StringUtils.progressValueColor, R.color.plotline_progress_value);
        int progressBarBgColor = StringUtils.getThemeColor(getContext(), StringUtils.progressBackgroundColor, R.color.plotline_progress_background);
        StringUtils.setProgressColor(progressBar, progressBarColor);
        StringUtils.setProgressBackgroundColor(progressBar, progressBarBgColor);
        // Same step count as the numeric screen: pos 1 of 4 ratings gives 2 * 100 / 5 = 40.
        int progress = (pos + 1) * 100 / (ratings.size() + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        if (hideBranding)
            plotline.setVisibility(View.GONE);

        LinearLayout ratingsLayout = findViewById(R.id.ll_ratings);
        LinearLayout labelLayout = findViewById(R.id.ll_label);
        // Smiley options carry no low and high labels, so the row is hidden whatever the node
        // holds.
        labelLayout.setVisibility(View.GONE);
        ArrayList<String> smileys = new ArrayList<>();
        // An option missing "smiley" gets an empty tag, so smileys matches options index for
        // index.
        for (int i = 0; i < rating.options.length(); i++) {
            try {
                smileys.add(rating.options.getJSONObject(i).optString("smiley"));
            } catch (JSONException e) {
                // A JSONException is printed and the loop moves on to the next option.
                e.printStackTrace();
            }
        }

        int optionTextColor = StringUtils.getThemeColor(getContext(), StringUtils.optionTextColor, R.color.plotline_option_text);
        int optionBorderColor = StringUtils.getThemeColor(getContext(), StringUtils.optionBorderColor, R.color.plotline_option_border);
        int optionBgColor = StringUtils.getThemeColor(getContext(), StringUtils.optionBackgroundColor, R.color.plotline_option_background);
        // 60 dp in pixels, rounded to nearest; at density 3.0 this is 180 px.
        int buttonHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);
        // One button per JSON option; with weight 1 each, the options split the row width evenly.
        for (int i = 0; i < rating.options.length(); i++) {
            final int optionIndex = i;
            TextView ratingItem = new TextView(context);
            ratingItem.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight, 1));
            ratingItem.setText(smileys.get(i));
            ratingItem.setGravity(Gravity.CENTER);
            // The sp value is converted to pixels and passed with the pixel unit, so the smiley
            // renders at 10 sp whatever the font scale.
            ratingItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            ratingItem.setTextColor(optionTextColor);
            // Index 0 is tested first, so a single option gets the left shape; the right shape
            // goes to the last index and the plain shape to the middle ones.
            if (i == 0)
                ratingItem.setBackground(StringUtils.getShapeDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, optionBorderColor, 1, optionBgColor));
            else if (i == rating.options.length() - 1)
                ratingItem.setBackground(StringUtils.getShapeDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, optionBorderColor, 1, optionBgColor));
            else
                ratingItem.setBackground(StringUtils.getShapeDrawable(getContext(), R.drawable.plotline_ratingitembg, optionBorderColor, 1, optionBgColor));
            // optionIndex is a final copy of i, so each button reports its own position in
            // options.
            ratingItem.setOnClickListener(v -> selectSmiley(optionIndex, ratingItem, optionTextColor, optionBgColor, listener, pos, v));
            ratingsLayout.addView(ratingItem);
        }
    }

    /**
     * Selection highlight first, then the response 500 ms later so the user sees which option
     * registered. A later tap within that time replaces the earlier answer.
     */
    private void selectSmiley(int optionIndex, TextView ratingItem, int optionTextColor, int optionBgColor, RatingListener listener, Integer pos, View v) {
        int drawable;
        if (optionIndex == 0) {
            drawable = R.drawable.plotline_ratingitemleftbgselected;
        } else if (optionIndex == rating.options.length() - 1) {
            drawable = R.drawable.plotline_ratingitemrightbgselected;
        } else {
            drawable = R.drawable.plotline_ratingitembgselected;
        }
        // The selected drawable is bordered in the option text color and keeps the option
        // background fill.
        ratingItem.setBackground(StringUtils.getShapeDrawable(getContext(), drawable, optionTextColor, 1, optionBgColor));
        responseHandler.removeCallbacksAndMessages(null);
        responseHandler.postDelayed(() -> {
            List<String> resp = new ArrayList<>();
            // The answer is the option's zero-based index as a string, such as "2" for the third
            // smiley.
            resp.add(String.valueOf(optionIndex));
            listener.onResponse(rating.questionId, pos, false, resp);
        }, 500);
    }
}
