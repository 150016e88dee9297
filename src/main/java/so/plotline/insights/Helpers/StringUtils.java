/*
 * One instance, Plotline.getInstance().colorSettings, holds the colour map that setColors fills.
 * The same call also overwrites the static text styles, so the last call wins for the whole
 * process. getThemeColor looks a key up in that map and checks it with isValidColor before
 * parsing. The drawable helpers mutate a resource drawable before changing it, and several methods
 * only delegate to another.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.StudyConfig;
import so.plotline.insights.Plotline;

/**
 * The product colours and text styles set from the config (Plotline.colorSettings), and the
 * colour and drawable helpers of the views. A colour the config leaves out, or gives in a form
 * Color.parseColor refuses, falls back to the SDK's colour resource.
 */
public class StringUtils {
    /**
     * Keys looked up in the settings JSON by the views.
     */
    public static final String BACKGROUND_KEY = "backgroundColor";
    public static final String TITLE_KEY = "titleColor";
    public static final String DESCRIPTION_KEY = "descriptionColor";
    public static final String PROGRESS_VALUE_KEY = "progressValueColor";
    public static final String PROGRESS_BACKGROUND_KEY = "progressBackgroundColor";
    public static final String OPTION_TEXT_KEY = "optionTextColor";
    public static final String OPTION_BORDER_KEY = "optionBorderColor";
    public static final String OPTION_BACKGROUND_KEY = "optionBackgroundColor";
    public static final String BUTTON_BACKGROUND_KEY = "buttonBackgroundColor";
    public static final String BUTTON_TEXT_KEY = "buttonTextColor";

    /**
     * Same strings as the key constants above.
     */
    public static final String backgroundColor = BACKGROUND_KEY;
    public static final String titleColor = TITLE_KEY;
    public static final String descriptionColor = DESCRIPTION_KEY;
    public static final String progressValueColor = PROGRESS_VALUE_KEY;
    public static final String progressBackgroundColor = PROGRESS_BACKGROUND_KEY;
    public static final String optionTextColor = OPTION_TEXT_KEY;
    public static final String optionBorderColor = OPTION_BORDER_KEY;
    public static final String optionBackgroundColor = OPTION_BACKGROUND_KEY;

    /**
     * Set by each setColors call; null when the settings lack the key or hold a non-object there.
     */
    public static StudyConfig titleStyle;
    public static StudyConfig descriptionStyle;
    public static StudyConfig optionTextStyle;
    public static StudyConfig buttonTextStyle;
    /** The study modal's fonts: the title's and the description's. */
    public static StudyConfig primaryStudyConfig;
    /**
     * Same object as descriptionStyle, just as primaryStudyConfig is titleStyle.
     */
    public static StudyConfig secondaryStudyConfig;

    /**
     * Replaced, never merged, by setColors; empty until then.
     */
    public Map<String, String> colors = new HashMap<>();

    /**
     * Keeps every colour of the settings, and the text styles "titleStyle", "descriptionStyle",
     * "optionTextStyle" and "buttonTextStyle".
     */
    public void setColors(JSONObject settings) {
        Map<String, String> values = new HashMap<>();
        // Every string value is kept, not only the colour keys; objects and numbers are skipped,
        // so {titleColor: "#FF0000", titleStyle: {...}} leaves only titleColor in the map.
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = settings.opt(key);
            if (value instanceof String) values.put(key, (String) value);
        }
        // The map is built aside and swapped in whole, so colours from an earlier call are
        // dropped.
        colors = values;
        titleStyle = style(settings, "titleStyle");
        descriptionStyle = style(settings, "descriptionStyle");
        optionTextStyle = style(settings, "optionTextStyle");
        buttonTextStyle = style(settings, "buttonTextStyle");
        primaryStudyConfig = titleStyle;
        secondaryStudyConfig = descriptionStyle;
    }

    private static StudyConfig style(JSONObject settings, String key) {
        JSONObject json = settings.optJSONObject(key);
        return json != null ? new StudyConfig(json) : null;
    }

    public static int getThemeColor(Context context, String key, int colorRes) {
        StringUtils settings = Plotline.getInstance().colorSettings;
        // Falls back to the resource colour when there are no settings yet, the key is absent, or
        // the value does not parse.
        String color = settings != null ? settings.colors.get(key) : null;
        return isValidColor(color) ? Color.parseColor(color) : ContextCompat.getColor(context, colorRes);
    }

    public static int resolveColor(Context context, String key, int colorRes) {
        return getThemeColor(context, key, colorRes);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isValidColor(String color) {
        // Null and empty are rejected without parsing; otherwise a colour is valid when
        // Color.parseColor accepts it.
        if (!isNotEmpty(color)) return false;
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTint(color);
        return drawable;
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        return tintDrawable(context, drawableRes, color);
    }

    /** The shape drawable filled with fillColor and stroked strokeWidth px wide in strokeColor. */
    public static Drawable getShapeDrawable(Context context, int drawableRes, int strokeColor, int strokeWidth, int fillColor) {
        // The resource must be a shape drawable, or the cast throws ClassCastException.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static Drawable getBorderedDrawable(Context context, int drawableRes, int strokeColor, int strokeWidth, int fillColor) {
        return getShapeDrawable(context, drawableRes, strokeColor, strokeWidth, fillColor);
    }

    public static Drawable createBorderDrawable(Context context, int drawableRes, float cornerRadius, int fillColor, float strokeWidth, int strokeColor) {
        // Width and radius are given in dp and converted with DimensionUtils.dpToPx; the width is
        // cut to whole pixels.
        GradientDrawable drawable = (GradientDrawable) getShapeDrawable(context, drawableRes, strokeColor, (int) DimensionUtils.dpToPx(strokeWidth), fillColor);
        drawable.setCornerRadius(DimensionUtils.dpToPx(cornerRadius));
        return drawable;
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        // Tints the filled part; the method below tints the track behind it.
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setProgressBackgroundColor(ProgressBar progressBar, int color) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }
}
