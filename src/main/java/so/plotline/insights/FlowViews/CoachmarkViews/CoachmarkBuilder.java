/*
 * Collects the text, colors, sizes, typefaces and target rectangle used to draw a coachmark, and
 * hands them back resolved for a given Context. Setters return the builder so calls chain, and
 * several of them silently ignore values they reject. applyFlow copies title, body and frame
 * colors from an ElementConfig, and it overwrites whatever text the constructor stored. Each
 * getter that takes a Context uses a resource id when one is set (anything but -1) and otherwise
 * falls back to the plain value, converting sizes from dp to pixels.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.ViewFinder;

public class CoachmarkBuilder {
    public Rect targetRect;
    public CharSequence title = "", body = "";
    public float lineSpacing = 0.96f;
    /**
     * A value of -1 in these resource-id fields means unset, and resolveColor then returns the
     * matching Integer field instead.
     */
    public int outerColorRes = -1, ringColorRes = -1,
            buttonColorRes = -1, titleTextColorRes = -1;
    /**
     * Null means no explicit color, so a getter returns null when neither this field nor its
     * resource id is set.
     */
    public Integer outerColor = null, ringColor = null, buttonColor = null, titleTextColor = null;
    public int titleSizeRes = -1, bodySizeRes = -1;
    /**
     * Sizes are in dp and become pixels in resolveSize. For example, the default title size of 20
     * goes through CoachmarkUtils.dpToPx unless titleSizeRes is set.
     */
    public float titleSize = 20, bodySize = 18;
    public Typeface titleTypeface, bodyTypeface;
    public int anchorRes = -1;
    public ViewFinder.ActionListener actionListener;
    public boolean dismissOnTouch = false;
    public boolean cancelable = true;
    public int circleRadius = 44;
    public float bodyTextAlpha = 0.54f, titleTextAlpha = 1f;
    public ElementConfig flow;

    /**
     * A null target is replaced by an empty rectangle at the origin, so targetRect is non-null
     * after this constructor.
     */
    public CoachmarkBuilder(Rect target, CharSequence title, CharSequence body) {
        this(title, body);
        if (target == null) {
            this.targetRect = new Rect(0,0,0,0);
        } else {
            this.targetRect = target;
        }
    }

    /**
     * Only the title falls back to an empty string on null, so a null body is stored as null.
     * targetRect stays null here, and getTargetRect covers that case.
     */
    public CoachmarkBuilder(CharSequence title, CharSequence body) {
        if (title == null) {
            this.title = "";
        } else {
            this.title = title;
        }
        this.body = body;
    }

    public static CoachmarkBuilder create(Rect target, CharSequence title, CharSequence body) {
        return new CoachmarkBuilder(target, title, body);
    }

    public CoachmarkBuilder setActionListener(ViewFinder.ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public CoachmarkBuilder setOuterColor(int color) {
        this.outerColor = color;
        return this;
    }

    public CoachmarkBuilder setTitleTypeface(Typeface typeface) {
        if (typeface == null) return this;
        this.titleTypeface = typeface;
        return this;
    }

    public CoachmarkBuilder setTitleTextColor(int color) {
        this.titleTextColor = color;
        return this;
    }

    public Integer getTitleTextColor(Context context) {
        return resolveColor(context, titleTextColor, titleTextColorRes);
    }

    public CoachmarkBuilder setTitleSize(float size) {
        // A negative size is ignored and the previous size is kept.
        if (size < 0) return this;
        this.titleSize = size;
        return this;
    }

    public int getTitleSize(Context context) {
        return resolveSize(context, titleSize, titleSizeRes);
    }

    /**
     * The flow is stored even when it is null. Color strings go through Color.parseColor, which
     * throws IllegalArgumentException for a format it doesn't recognize, so a bad color in the
     * config propagates out of this method.
     */
    public CoachmarkBuilder applyFlow(final ElementConfig flow, final Activity context) {
        this.flow = flow;
        // A frame is read only when it has exactly two children: index 0 supplies the title and
        // index 1 the body. Any other count leaves the text and sizes at their defaults, but the
        // frame style colors below are still applied. A null flow leaves everything as it is.
        if (flow != null && flow.viewConfig.children.size() == 2) {
            final ViewConfig titleElement = flow.viewConfig.children.get(0);
            // Only a child whose type is exactly "TEXT" is read; any other type leaves the title
            // untouched.
            if (titleElement.type.equals("TEXT")) {
                this.title = FlowViewBuilder.applyTextStyles(titleElement.style.textStyles, titleElement.content);

                if (StringUtils.isNotEmpty(titleElement.style.textColor)) {
                    this.setTitleTextColor(Color.parseColor(titleElement.style.textColor));
                }
                // A 9-character color is #AARRGGBB; the first two hex digits hold the alpha
                if (StringUtils.isNotEmpty(titleElement.style.textColor) && titleElement.style.textColor.length() == 9) {
                    // For example, "#80FFFFFF" gives the substring "80", which is 128, so the
                    // alpha becomes 128 / 255 ≈ 0.502. A 7-character "#RRGGBB" color skips this
                    // step and keeps the current alpha.
                    this.setTitleTextAlpha(Integer.parseInt(titleElement.style.textColor.substring(1, 3), 16) * 1.0F / 255.0F);
                }
                // A null or zero size means the config left it unset, so the builder's current
                // size stays.
                if (titleElement.style.textSize != null && titleElement.style.textSize != 0) {
                    this.setTitleSize(titleElement.style.textSize);
                }
                final FontStyle titleFontStyle = new FontStyle(titleElement.style);
                if (titleFontStyle.hasCustomFont()) {
                    // The typeface is stored only when FontLoader hands a non-null one to this
                    // callback; until then titleTypeface keeps its previous value.
                    FontLoader.loadTypeface(context, titleFontStyle, typeface -> {
                        if (typeface != null) {
                            setTitleTypeface(typeface);
                        }
                    });
                }
            }

            final ViewConfig bodyElement = flow.viewConfig.children.get(1);
            if (bodyElement.type.equals("TEXT")) {
                this.body = FlowViewBuilder.applyTextStyles(bodyElement.style.textStyles, bodyElement.content);

                if (StringUtils.isNotEmpty(bodyElement.style.textColor)) {
                    this.setBodyTextColor(Color.parseColor(bodyElement.style.textColor));
                }
                if (StringUtils.isNotEmpty(bodyElement.style.textColor) && bodyElement.style.textColor.length() == 9) {
                    // This uses the same #AARRGGBB alpha extraction as the title, and it feeds the
                    // body text alpha.
                    this.setBodyTextAlpha(Integer.parseInt(bodyElement.style.textColor.substring(1, 3), 16) * 1.0F / 255.0F);
                }
                if (bodyElement.style.textSize != null && bodyElement.style.textSize != 0) {
                    this.setBodySize(bodyElement.style.textSize);
                }

                final FontStyle bodyFontStyle = new FontStyle(bodyElement.style);
                if (bodyFontStyle.hasCustomFont()) {
                    // This follows the same callback pattern as the title font: a null typeface
                    // leaves bodyTypeface unchanged.
                    FontLoader.loadTypeface(context, bodyFontStyle, typeface -> {
                        if (typeface != null) {
                            setBodyTypeface(typeface);
                        }
                    });
                }
            }
        }

        // The frame background becomes the outer color and the accent becomes the ring color.
        if (flow != null && StringUtils.isNotEmpty(flow.viewConfig.frameStyle.backgroundColor)){
            this.setOuterColor(Color.parseColor(flow.viewConfig.frameStyle.backgroundColor));
        }

        if (flow != null && StringUtils.isNotEmpty(flow.viewConfig.frameStyle.accentColor)){
            this.setRingColor(Color.parseColor(flow.viewConfig.frameStyle.accentColor));
        }
        return this;
    }

    public CoachmarkBuilder setRingColor(int color) {
        this.ringColor = color;
        return this;
    }

    public Integer getRingColor(Context context) {
        return resolveColor(context, ringColor, ringColorRes);
    }

    public CoachmarkBuilder setBodyTypeface(Typeface typeface) {
        if (typeface == null) return this;
        this.bodyTypeface = typeface;
        return this;
    }

    public CoachmarkBuilder setBodySize(float size) {
        if (size < 0) return this;
        this.bodySize = size;
        return this;
    }

    public CoachmarkBuilder setBodyTextColor(int color) {
        this.bodyTextColor = color;
        return this;
    }

    /**
     * These follow the same pairing as the other colors: null and -1 mean unset.
     */
    public Integer bodyTextColor = null;
    public int bodyTextColorRes = -1;

    public CoachmarkBuilder setTitleTextAlpha(float alpha) {
        // Values outside 0..1 are dropped rather than clamped, so 1.2, for example, leaves the old
        // alpha in place.
        if (alpha < 0 || alpha > 1) return this;
        this.titleTextAlpha = alpha;
        return this;
    }

    public CoachmarkBuilder setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
        return this;
    }

    public int getBodySize(Context context) {
        return resolveSize(context, bodySize, bodySizeRes);
    }

    public CoachmarkBuilder setBodyTextAlpha(float alpha) {
        if (alpha < 0 || alpha > 1) return this;
        this.bodyTextAlpha = alpha;
        return this;
    }

    /**
     * Runs the given task immediately on the calling thread.
     */
    public void runNow(Runnable runnable) {
        runnable.run();
    }

    /**
     * When the two-argument constructor left targetRect null, a fresh empty Rect is returned but
     * not stored.
     */
    public Rect getTargetRect() {
        return (targetRect == null) ? new Rect(0, 0, 0, 0) : targetRect;
    }

    public Integer getButtonColor(Context context) {
        return resolveColor(context, buttonColor, buttonColorRes);
    }

    public Integer getBodyTextColor(Context context) {
        return resolveColor(context, bodyTextColor, bodyTextColorRes);
    }

    public Integer getOuterColor(Context context) {
        return resolveColor(context, outerColor, outerColorRes);
    }

    // A set resource id takes precedence over the explicit value
    public final Integer resolveColor(Context context, Integer color, int colorRes) {
        // ContextCompat.getColor resolves the resource against the given Context. With no
        // resource, the explicit Integer is returned as is, and it may be null.
        if (colorRes != -1)
            return ContextCompat.getColor(context, colorRes);
        else return color;
    }

    /**
     * A resource size comes back from getDimensionPixelSize as whole pixels; otherwise the dp
     * value is converted through CoachmarkUtils.dpToPx.
     */
    public final int resolveSize(Context context, float size, int sizeRes) {
        if (sizeRes != -1)
            return context.getResources().getDimensionPixelSize(sizeRes);
        else return CoachmarkUtils.dpToPx(context, size);
    }
}
