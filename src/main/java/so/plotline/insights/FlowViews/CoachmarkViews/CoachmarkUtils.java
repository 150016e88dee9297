/*
 * Converts dp to whole pixels with the context's density, rounding, so 2 dp at density 2.625 gives
 * 5.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.content.Context;

public class CoachmarkUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
