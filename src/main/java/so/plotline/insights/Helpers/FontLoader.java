/*
 * Each load runs on a new thread. A hit in the static map keyed by font URL is returned at once; a
 * miss downloads the URL into files/fonts, builds the typeface from that file and caches it. Any
 * exception leaves the result null. loadFont and loadTypeface only delegate to load.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Models.FontStyle;

/**
 * Loads the typeface of a font style's URL: from memory, else downloaded into the files dir. The
 * handle is called once, on the main thread, with null when the font can't be had.
 */
public class FontLoader {
    /**
     * A concurrent map because loads on separate threads read and write it.
     */
    private static final Map<String, Typeface> typefaces = new ConcurrentHashMap<>();

    public interface FontLoadHandle {
        void onFontLoaded(Typeface typeface);
    }

    public static void load(Context context, FontStyle style, FontLoadHandle handle) {
        // The application context keeps the background thread from holding an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Typeface typeface = null;
            try {
                typeface = typefaces.get(style.fontUrl);
                if (typeface == null) {
                    File dir = new File(appContext.getFilesDir(), "fonts");
                    dir.mkdirs();
                    // The file name is the hex of the URL's hash, so one URL always maps to the
                    // same file.
                    File file = new File(dir, Integer.toHexString(style.fontUrl.hashCode()));
                    StoryMediaLoader.downloadUrlToFile(style.fontUrl, file.getPath());
                    typeface = Typeface.createFromFile(file);
                    typefaces.put(style.fontUrl, typeface);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Typeface result = typeface;
            new Handler(Looper.getMainLooper()).post(() -> handle.onFontLoaded(result));
        }).start();
    }

    public static void loadFont(Context context, FontStyle style, FontLoadHandle handle) {
        load(context, style, handle);
    }

    public static void loadTypeface(Context context, FontStyle style, FontLoadHandle handle) {
        load(context, style, handle);
    }
}
