package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

/**
 * Receives the screenshot, or null when it could not be taken.
 */
public interface PlotlineScreenshotBitmapCallback {
    void onBitmap(Bitmap bitmap);
}
