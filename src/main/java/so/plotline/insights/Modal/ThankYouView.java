/*
 * Final thank-you screen, styled with the shared study colours, that reports the survey as ended
 * to the step listener 1.5 seconds after it is built.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.StoryViewUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.R;

public class ThankYouView extends LinearLayout{
    /**
     * index is passed back to the listener unchanged; the study dialog passes its last step index.
     */
    public ThankYouView(Context context, final Integer index, String thankYouCopy, final RatingListener listener, Boolean hideBranding){
        super(context);
        inflate(getContext(), R.layout.plotline_thank_you_layout, this);
        final LinearLayout thankYouLayout = findViewById(R.id.thank_you_layout);
        thankYouLayout.setBackgroundColor(StringUtils.resolveColor(getContext(), StringUtils.backgroundColor, R.color.plotline_background));
        final TextView messageToUser = findViewById(R.id.thank_you_screen_text);
        int titleColor = StringUtils.resolveColor(getContext(), StringUtils.titleColor, R.color.plotline_title);
        messageToUser.setTextColor(titleColor);
        StoryViewUtils.applyTextStyle(messageToUser, thankYouCopy, titleColor, "TEXT_TYPE_TITLE" );
        messageToUser.setText(thankYouCopy);
        final ImageView imgThankYouCheckmark = findViewById(R.id.thank_you_imgv);
        Drawable img = StringUtils.getTintedDrawable(getContext(), R.drawable.plotline_ic_check, titleColor);
        imgThankYouCheckmark.setImageDrawable(img);
        final TextView plotline = findViewById(R.id.plotline);
        int descriptionTextColor = StringUtils.resolveColor(getContext(), StringUtils.descriptionColor, R.color.plotline_description);
        plotline.setTextColor(descriptionTextColor);
        // hideBranding is unboxed here, so a null value would throw.
        if (hideBranding) plotline.setVisibility(GONE);
        // new Handler() binds to the calling thread's looper, so this view must be built on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // endSurvey is true and answers is null; the dialog's listener returns on
                // endSurvey before reading answers, so this call just closes the dialog.
                listener.onStepComplete("thankyou", index, true, null);
            }
        }, 1500);

    }
}
