package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.StoryMediaLoader;

/**
 * Sizes, screen checks, view rects, images, cached media files and text templates for the flow
 * views. dp/px conversions use the system display metrics.
 */
public class DimensionUtils {
    /**
     * Matches {{ key }}. The key holds no braces, and the lazy group leaves spaces at either end
     * outside it.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*\\}\\}");

    public interface ImageCacheCallback {
        void onSuccess();

        void onFailure();
    }

    public interface LoadCallback {
        /** The local path of the resource, or null when the download failed. */
        void onLoaded(String path);
    }

    /**
     * The system display metrics, not those of any activity's configuration.
     */
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Not rounded: 3dp at density 2.625 is 7.875, which callers that cast to int truncate to 7.
     */
    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    public static float toPixels(float dp) {
        return dpToPx(dp);
    }

    public static float parseDimension(float dp) {
        return dpToPx(dp);
    }

    public static float pxToDp(float px) {
        return px / metrics().density;
    }

    /**
     * In dp: 1080 px at density 2.625 is about 411.4.
     */
    public static Float screenWidth(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return m.widthPixels / m.density;
    }

    public static Float screenHeight(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return m.heightPixels / m.density;
    }

    /**
     * Truncated to whole dp.
     */
    public static int getScreenWidthDp() {
        return (int) pxToDp(getScreenWidth());
    }

    public static int getScreenHeightDp() {
        return (int) pxToDp(getScreenHeight());
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * Without an activity, the system display is used.
     */
    public static int getScreenWidth(Activity activity) {
        return activity != null ? activity.getResources().getDisplayMetrics().widthPixels : getScreenWidth();
    }

    public static int getScreenHeight(Activity activity) {
        return activity != null ? activity.getResources().getDisplayMetrics().heightPixels : getScreenHeight();
    }

    public static Pair<Integer, Integer> getScreenSize() {
        return new Pair<>(getScreenWidth(), getScreenHeight());
    }

    /** The view's rect in its window. */
    public static RectF getViewLocation(View view) {
        int[] location = new int[2];
        // Window coordinates. These differ from the screen rect when the window itself is offset,
        // as a dialog can be.
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The view's rect on the screen. */
    public static RectF getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static RectF getViewRect(View view) {
        return getViewBounds(view);
    }

    /**
     * Whether the rect lies inside the screen, kept off its edges by the margin filter
     * [top, right, bottom, left] in dp (null: no margins).
     */
    public static boolean isWithinScreen(Activity activity, RectF rect, JSONArray marginFilter) {
        // A missing rect counts as off screen.
        if (rect == null) return false;
        float[] m = new float[4];
        // Missing or non-numeric entries count as 0, and entries after the fourth are ignored. At
        // density 2, [16, 0, 0, 0] keeps the top 32 px clear.
        for (int i = 0; marginFilter != null && i < Math.min(4, marginFilter.length()); i++) {
            m[i] = dpToPx((float) marginFilter.optDouble(i, 0));
        }
        // Compared in pixels against the activity's display size, so the rect must be in screen
        // coordinates.
        return rect.top >= m[0] && rect.right <= getScreenWidth(activity) - m[1]
                && rect.bottom <= getScreenHeight(activity) - m[2] && rect.left >= m[3];
    }

    public static boolean isWithinBounds(Activity activity, RectF rect, JSONArray marginFilter) {
        return isWithinScreen(activity, rect, marginFilter);
    }

    public static boolean isInPlace(Activity activity, RectF rect, JSONArray marginFilter) {
        return isWithinScreen(activity, rect, marginFilter);
    }

    public static void loadImage(String url, Context context, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /** Downloads the image into Glide's cache; exactly one of the callbacks runs, on the main thread. */
    public static void cacheImage(String url, Context context, ImageCacheCallback callback) {
        // The application context, so the download is not tied to an activity's lifecycle.
        Glide.with(context.getApplicationContext()).downloadOnly().load(url).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                // Posted so the callback always runs on the main thread, whatever thread Glide
                // reports from.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(callback::onFailure);
                // Returning false leaves Glide's own handling of the result in place.
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(callback::onSuccess);
                return false;
            }
        }).submit();
    }

    /** Downloads a config resource into the files dir, where resolveMediaUrl finds it. */
    public static void loadResource(String url, Context context, LoadCallback callback) {
        // The callback also runs on this new thread, not on the main thread.
        new Thread(() -> {
            String path = mediaPath(context, "res", url);
            try {
                StoryMediaLoader.downloadUrlToFile(url, path);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download is reported as a null path.
                path = null;
            }
            if (callback != null) callback.onLoaded(path);
        }).start();
    }

    /** The downloaded copy of a config resource if there is one, else the URL itself. */
    public static String resolveMediaUrl(Context context, String url) {
        String path = mediaPath(context, "res", url);
        // Only the file's presence is checked. Without it, or when the URL is empty, the URL
        // itself is returned.
        return path != null && new File(path).exists() ? path : url;
    }

    public static String getMediaPath(Context context, String url) {
        return mediaPath(context, "storyVideos", url);
    }

    public static String getStoryVideoPath(Context context, String url) {
        return mediaPath(context, "storyVideos", url);
    }

    public static String getVideoPath(Context context, String url) {
        return mediaPath(context, "videos", url);
    }

    /** A file under filesDir/dir named after the URL, the directory created; null without a URL. */
    private static String mediaPath(Context context, String dir, String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        File folder = new File(context.getFilesDir(), dir);
        folder.mkdirs();
        // Named by the URL's hash in hex, so a given URL always maps to the same file.
        return new File(folder, Integer.toHexString(url.hashCode())).getPath();
    }

    /**
     * An image view of sizePx square placed by gravity, margins in px; null when there is no
     * image.
     */
    public static ImageView createImageView(Context context, String imageUrl, int sizePx, int gravity, int top, int right, int bottom, int left) {
        if (imageUrl == null || imageUrl.isEmpty()) return null;
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx, gravity);
        // setMargins takes left, top, right, bottom, unlike this method's top-first argument
        // order.
        params.setMargins(left, top, right, bottom);
        imageView.setLayoutParams(params);
        loadImage(imageUrl, context, imageView);
        return imageView;
    }

    /** The keys of the {{key}} tokens in the text. */
    public static List<String> extractTokens(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null) return tokens;
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            // Keys come out trimmed, once per occurrence, so a repeated key appears more than
            // once.
            tokens.add(matcher.group(1));
        }
        return tokens;
    }

    /** The text with every {{key}} replaced by its value, or null when a key has none. */
    public static String fillTemplate(String text, Map<String, String> values) {
        // The text must not be null.
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // A single missing key fails the whole text, so a half-filled text is never returned.
            if (value == null) return null;
            // quoteReplacement keeps $ and \ in values literal. Example: "Hi {{ name }}" with
            // name=Ann gives "Hi Ann".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
