package so.plotline.insights.Models;

import android.graphics.RectF;

/**
 * Screen rect of a Jetpack Compose element, as the host reported it.
 */
public class ComposeCoordinate {
    public String fragmentId;
    public RectF bounds;
    /**
     * Stored as given; nothing here checks its unit or age.
     */
    public long lastUpdated;

    public ComposeCoordinate(String fragmentId, RectF bounds, long lastUpdated) {
        this.fragmentId = fragmentId;
        this.bounds = bounds;
        this.lastUpdated = lastUpdated;
    }
}
