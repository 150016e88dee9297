package so.plotline.insights.Models;

/**
 * An anchor with an optional media view config; only a top-level anchor (no parent id) with a
 * view config gets a fallback view.
 */
public class AnchorConfig {
    public ViewConfig viewConfig;
    /**
     * Null for a top-level anchor; AnchorNode leaves it null when there is no parentId key.
     */
    public String parentId;
}
