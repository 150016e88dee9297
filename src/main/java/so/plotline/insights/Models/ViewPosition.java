package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.DimensionUtils;

/**
 * Where an element was found: its rect in the window (location) and on the screen (bounds).
 */
public class ViewPosition {
    public RectF location;
    public RectF bounds;

    public ViewPosition(RectF location, RectF bounds) {
        this.location = location;
        this.bounds = bounds;
    }

    /**
     * The element's rect, window coordinates first, shifted by the offsets (dp); null when the
     * element has no rect.
     */
    public RectF getRect(float offsetX, float offsetY) {
        RectF rect = location != null ? location : bounds;
        if (rect == null) return null;
        // Works on a copy, so the offset never moves the stored rect.
        RectF result = new RectF(rect);
        // Offsets arrive in dp and are converted to pixels before shifting.
        result.offset(DimensionUtils.dpToPx(offsetX), DimensionUtils.dpToPx(offsetY));
        return result;
    }

    public RectF toRect(float offsetX, float offsetY) {
        return getRect(offsetX, offsetY);
    }
}
