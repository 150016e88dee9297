package so.plotline.insights.Models;

/**
 * The custom font a style asks for, as FontLoader takes it.
 */
public class FontStyle {
    public String fontUrl;

    /**
     * A null config leaves fontUrl null, which hasFontUrl reads as no custom font.
     */
    public FontStyle(StudyConfig config) {
        fontUrl = config != null ? config.fontUrl : null;
    }

    public boolean hasFontUrl() {
        return fontUrl != null && !fontUrl.isEmpty();
    }

    public boolean hasCustomFont() {
        return hasFontUrl();
    }

    public boolean isValid() {
        return hasFontUrl();
    }
}
