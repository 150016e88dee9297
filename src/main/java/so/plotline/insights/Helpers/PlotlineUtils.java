/*
 * Static helpers for the SDK: they turn org.json arrays and objects into Java lists, sets and
 * maps, read device traits from system resources, and give each on-screen view a string identifier
 * that can later be resolved back to a view. getViewIdentifier and findPlotlineView are a pair: a
 * tag, a resource entry name or a "CD_" content-description key made by one is resolved by the
 * other, and both take a React Native branch based on Plotline's framework setting. The fragment
 * helpers gather visible fragments and their screen rectangles so isOverlapped can test whether a
 * higher fragment covers a view.
 */
package so.plotline.insights.Helpers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Models.StudyConfig;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.Plotline;

public class PlotlineUtils {

    /**
     * Resource id of React Native's native-id view tag. getReactNativeTag looks it up once and
     * reuses it for every later view; null means it has not been looked up yet, and 0 is stored if
     * the lookup throws.
     */
    public static Integer cachedRnTagId = null;

    /**
     * Keeps array order. Entries that are not JSON objects make getJSONObject throw and are
     * skipped, so the list can be shorter than the array; a null array gives an empty list.
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Same pattern as toJsonObjectList: order is kept, entries that getString rejects are logged
     * and skipped, and null gives an empty list.
     */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Uses the system Resources, not an activity's, so the value is the same wherever it is called
     * from.
     */
    public static float getDisplayDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Any orientation other than landscape, including undefined, is reported as PORTRAIT.
     */
    public static String getOrientation() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        return (orientation != Configuration.ORIENTATION_LANDSCAPE) ? "PORTRAIT" : "LANDSCAPE";
    }

    /**
     * Only the LARGE and XLARGE screen-size buckets count as tablets; SMALL, NORMAL and undefined
     * do not.
     */
    public static boolean isTablet(){
        int screenSize = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Duplicate strings in the array collapse into one entry; otherwise this behaves like
     * toStringList.
     */
    public static Set<String> toStringSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        if (array == null) return set;
        for (int i = 0; i < array.length(); i++) {
            try {
                set.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return set;
    }

    /**
     * Builds the key that findPlotlineView later resolves. A String tag always wins. Under React
     * Native the only fallback is the native-id tag. Otherwise the resource entry name of the view
     * id is tried, then "CD_" plus the content description, which applies only to
     * bottom-navigation items and tab views. Returns null when none of these applies.
     */
    @Nullable
    public static String getViewIdentifier(View view) {
        if (view == null) return null;
        // React Native views are identified by their tag or native ID

        if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            if (view.getTag() != null && view.getTag() instanceof String) {
                return view.getTag().toString();
            }
            return getReactNativeTag(view);
        }
        if (view.getTag() != null && view.getTag() instanceof String) {
            return view.getTag().toString();
        }
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that have no resource entry, such as ids
                // generated at runtime; the catch lets the content-description fallback still run.
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((view instanceof BottomNavigationItemView || view instanceof TabLayout.TabView) && view.getContentDescription() != null) {
            return "CD_" + view.getContentDescription().toString();
        }
        return null;
    }

    /**
     * Returns the view's tag stored under the cached React Native id when that tag is a String,
     * else null.
     */
    public static String getReactNativeTag(View view) {
        if (cachedRnTagId == null) {
            try {
                // getIdentifier returns 0 when the app has no such id resource; that 0 is cached
                // as well, so the lookup is never repeated.
                cachedRnTagId = view.getResources().getIdentifier("view_tag_native_id", "id", view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + cachedRnTagId);
            } catch (Exception e) {
                e.printStackTrace();
                cachedRnTagId = 0;
            }
        }

        if (cachedRnTagId != null) {
            Object tag = view.getTag(cachedRnTagId);
            if (tag instanceof String) {
                return tag.toString();
            }
        }
        return null;
    }

    /**
     * Moves the view on the Y axis between -20 px and 0, easing in and out: 800 ms from -20 down
     * to rest, then reversed back up, with no end.
     */
    public static void startBounceAnimation(View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(-20f, 0f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(valueAnimator -> {
            float value = (float) valueAnimator.getAnimatedValue();
            view.setTranslationY(value);
        });
        // The endless animation runs only while the view is on screen.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });
        // Also started at once, because the attach callback fires only on a later attach when the
        // view is already in a window.
        animator.start();
    }

    /**
     * Each key must map to a JSON array; keys whose value is not an array are logged and left out.
     * object must not be null, since keys() is called on it directly.
     */
    public static HashMap<String, Set<String>> toStringSetMap(JSONObject object) {
        HashMap<String, Set<String>> map = new HashMap<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                map.put(key, toStringSet(object.getJSONArray(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Pairs each fragment's simple class name with its on-screen bounds, in getAllFragments order,
     * which isOverlapped depends on. Fragments that are not visible, have no view, or whose view
     * has no window token are skipped. An exception from one fragment drops only that fragment.
     */
    public static List<Pair<String, RectF>> getVisibleFragmentRects() {
        List<Fragment> fragments = getAllFragments();
        List<Pair<String, RectF>> pairs = new ArrayList<>();
        for (Fragment fragment : fragments) {
            try {
                if (!fragment.isVisible() || fragment.getView() == null || fragment.getView().getWindowToken() == null)
                    continue;

                String fragmentName = fragment.getClass().getSimpleName();
                RectF rect = DimensionUtils.getViewBounds(fragment.getView());
                pairs.add(new Pair<>(fragmentName, rect));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pairs;
    }

    /**
     * Resolves a key made by getViewIdentifier inside originView's hierarchy. Under React Native
     * it looks for a matching String tag, then walks the tree comparing native-id tags. Otherwise
     * it tries a matching String tag, then for "CD_" keys a bottom-navigation item or tab view
     * with that content description, then the id resource named elementId, accepting only a view
     * visible to the user. Null inputs, no match or any exception give null.
     */
    public static View findPlotlineView(Activity activity, View originView, String elementId) {
        if (originView == null || activity == null || elementId == null) return null;
        DebugHelper.log("Finding Element Id: " + elementId + " in function findPlotlineView");
        try {
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                View viewWithTag = originView.findViewWithTag(elementId);
                DebugHelper.log("Found view with tag:" + viewWithTag);
                if (viewWithTag != null) {
                    return viewWithTag;
                }
                return findViewByTag(originView, elementId);
            }

            View viewWithTag = originView.findViewWithTag(elementId);
            if (viewWithTag != null) {
                return viewWithTag;
            }

            // The length check skips a bare "CD_", which would otherwise search for empty text.
            if (elementId.startsWith("CD_") && elementId.length() > 3) {
                String contentDescription = elementId.substring(3);
                ArrayList<View> textViews = new ArrayList<>();
                originView.findViewsWithText(textViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (textViews.size() > 0) {
                    for (View textView : textViews) {
                        if (textView instanceof BottomNavigationItemView || textView instanceof TabLayout.TabView) return textView;
                    }
                }
            }

            // For example, "submit_button" becomes the numeric id of that resource in this
            // package, or 0 if no id has that name.
            int viewId = activity.getResources().getIdentifier(elementId, "id", activity.getPackageName());
            return findVisibleViewById(originView, viewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches depth-first, parent before children, and the first hit wins. A view with the
     * matching id that accessibility reports as not visible to the user is passed over, but its
     * children are still searched. If the visibility check throws, the view counts as not visible.
     */
    public static View findVisibleViewById(View originView, int viewId) {
        if (originView.getId() == viewId) {
            boolean isVisibleToUser = false;
            try {
                AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                originView.onInitializeAccessibilityNodeInfo(nodeInfo);
                isVisibleToUser = nodeInfo.isVisibleToUser();
                nodeInfo.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isVisibleToUser) return originView;
        }

        if (originView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) originView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                View matchingChild = findVisibleViewById(childView, viewId);
                if (matchingChild != null) {
                    return matchingChild;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first walk as findVisibleViewById, but matches the React Native
     * native-id tag by string equality and does no visibility check.
     */
    public static View findViewByTag(View originView, String tag) {
        String nativeTag = getReactNativeTag(originView);
        if (nativeTag != null && nativeTag.equals(tag)) return originView;

        if (originView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) originView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                View matchingChild = findViewByTag(childView, tag);
                if (matchingChild != null) {
                    return matchingChild;
                }
            }
        }
        return null;
    }

    /**
     * The event always goes to Plotline.track with the caller's properties first. Only when an
     * event listener is set is a properties object enriched and passed to that listener. A null
     * properties object is replaced by a new one; otherwise the keys are written into the caller's
     * object.
     */
    public static void trackEvent(String eventName, JSONObject properties, JSONObject defaultProps) {
        Plotline.track(eventName, properties);

        if (Plotline.getInstance().getPlotlineEventListener() != null) {
            try {
                // Calculate and add timestamp
                long currentTime = System.currentTimeMillis() / 1000L;

                if (properties == null) {
                    properties = new JSONObject();
                }

                // The timestamp is in whole seconds: 1,700,000,123,456 ms from currentTimeMillis
                // becomes 1,700,000,123.
                properties.put("timestamp", currentTime);
                properties.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
                properties.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());
                // Add default properties
                if (defaultProps != null) {
                    // Default properties are copied last, so one named timestamp, userId, deviceId
                    // or the same as a caller key overwrites that value.
                    Iterator<String> iterator = defaultProps.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = defaultProps.get(key);
                        properties.put(key, value);
                    }
                }

                // An effectively final copy, so the Runnable can capture properties, which may
                // have been reassigned above.
                JSONObject finalProps = properties;

                // The listener is always called on the main thread, whatever thread trackEvent was
                // called from.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Plotline.getInstance().getPlotlineEventListener().onEvent(eventName, finalProps);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A JSONException from put ends the loop: entries already added stay, and the rest are not
     * copied.
     */
    public static JSONObject mapToJson(Map<String, String> map) {
        JSONObject properties = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Accepts JSON written with single quotes by turning every ' into ", so {'a':'b'} parses as
     * {"a":"b"}; Gson then reads it as a map of strings.
     */
    public static Map<String, String> parseStringMap(String jsonObj) {
        String finalJson = jsonObj.replace("\'", "\"");
        return new Gson().fromJson(finalJson, new TypeToken<Map<String,String>>(){}.getType());
    }

    /**
     * Copies props without the entries whose string form is longer than 200 characters. For
     * example, a 250-character string or a large nested object is dropped, while a 200-character
     * value is kept. A null input gives null, and a failure outside the per-key handling gives an
     * empty object.
     */
    public static JSONObject withoutLongValues(JSONObject props) {
        if (props == null) return null;
        try {
            JSONObject finalObj = new JSONObject();
            Iterator<String> iterator = props.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    if (props.getString(key).length() > 200) continue;
                    finalObj.put(key, props.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return finalObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Writes every key of toMerge into source, replacing keys already there, and returns that same
     * source object; no new object is built.
     */
    public static JSONObject mergeJson(JSONObject source, JSONObject toMerge) {
        try {
            Iterator<String> iterator = toMerge.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                source.put(key, toMerge.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Unions the sets key by key into targetMap. An existing target set is extended in place; a
     * new key gets its own HashSet copy, so the two maps do not share that set.
     */
    public static void mergeStringSetMaps(Map<String, Set<String>> targetMap, Map<String, Set<String>> sourceMap) {
        for (Map.Entry<String, Set<String>> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            Set<String> sourceSet = entry.getValue();

            if (targetMap.containsKey(key)) {
                targetMap.get(key).addAll(sourceSet);
            } else {
                targetMap.put(key, new HashSet<>(sourceSet));
            }
        }
    }

    /**
     * Collects all descendant fragments in pre-order, each child followed by its own descendants.
     * A null, invisible or viewless fragment adds nothing, and its children are not visited.
     */
    public static List<Fragment> getChildFragments(Fragment fragment) {
        List<Fragment> childFragments = new ArrayList<>();
        if (fragment == null || !fragment.isVisible() || fragment.getView() == null) return childFragments;
        if (fragment.getChildFragmentManager() == null) return new ArrayList<>();
        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
            childFragments.add(childFragment);
            childFragments.addAll(getChildFragments(childFragment));
        }
        return childFragments;
    }

    /**
     * When overlap detection is off, Plotline's current fragments are returned as they are,
     * without children. Otherwise each current fragment is followed by its descendants, and an
     * exception stops the walk and returns what was gathered so far.
     */
    public static List<Fragment> getAllFragments() {
        if (!Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            return Plotline.getInstance().getCurrentFragments();
        }
        List<Fragment> allFragments = new ArrayList<>();
        try {
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                allFragments.add(fragment);
                allFragments.addAll(getChildFragments(fragment));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return allFragments;
    }

    /**
     * Scans the rectangles from last to first. Reaching the rect named myFragment ends the scan
     * with false; any rect met before it that intersects the view's bounds gives true. Example:
     * with [Home, Sheet] and myFragment Home, Sheet is checked first, so a view under Sheet counts
     * as overlapped. Matching is by simple class name, so two fragments of the same class count as
     * one.
     */
    public static boolean isOverlapped(View view, String myFragment, List<Pair<String, RectF>> fragmentRects) {
        if (view == null || myFragment == null || fragmentRects == null) return false;
        // Walk from the topmost fragment down until the view's own fragment is reached
        for (int i = fragmentRects.size() - 1; i >= 0; i--) {
            Pair<String, RectF> fragmentRect = fragmentRects.get(i);
            if (myFragment.equals(fragmentRect.first)) {
                return false;
            }
            RectF viewRect = DimensionUtils.getViewBounds(view);
            if (viewRect.intersect(fragmentRect.second)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the outlined look: a clone of config has its text and stroke (width 1) set to the
     * background color over a transparent fill, and the clone is passed to
     * FlowViewBuilder.styleTextView. All these edits go to the object returned by config.clone().
     */
    public static void applyStyle(Context context, ViewConfig viewConfig, StudyConfig config, TextView textView, String text, Boolean miniTheme) {
        StudyConfig miniConfig = config.clone();
        miniConfig.textColor = config.backgroundColor;
        miniConfig.backgroundColor = "#00000000";
        miniConfig.strokeColor = config.backgroundColor;
        miniConfig.strokeWidth = 1f;
        FlowViewBuilder.styleTextView(context, viewConfig, miniConfig, textView, text, miniTheme);
    }

    /**
     * Starts from applyStyle's outlined look, then over 600 ms fills the background from
     * transparent to config.backgroundColor while the text color goes from the background color to
     * config.textColor, ending in the filled style. Both colors must be strings that
     * Color.parseColor accepts, or it throws.
     */
    public static void animateStyle(Context context, ViewConfig viewConfig, StudyConfig config, TextView textView, String text) {
        applyStyle(context, viewConfig, config, textView, text, false);
        int bgColor = Color.parseColor(config.backgroundColor);
        int textColor = Color.parseColor(config.textColor);
        // Reuses the background set by applyStyle when it is a GradientDrawable; otherwise a new
        // one with config's corner radius is installed, so there is a drawable to recolor.
        GradientDrawable gradientDrawable = (textView.getBackground() instanceof GradientDrawable) ? (GradientDrawable) textView.getBackground() : new GradientDrawable();
        if (!(textView.getBackground() instanceof GradientDrawable)) {
            gradientDrawable.setCornerRadius(config.cornerRadius);
            textView.setBackground(gradientDrawable);
        }

        int transparent = Color.parseColor("#00000000");
        int duration = 600;
        ValueAnimator backgroundColorAnimator = ValueAnimator.ofArgb(transparent, bgColor);
        if (backgroundColorAnimator != null) {
            backgroundColorAnimator.setDuration(duration);
            backgroundColorAnimator.addUpdateListener(animation -> gradientDrawable.setColor((int) animation.getAnimatedValue()));
        }

        ValueAnimator textColorAnimator = ValueAnimator.ofArgb(bgColor, textColor);
        if (textColorAnimator != null) {
            textColorAnimator.setDuration(duration);
            textColorAnimator.addUpdateListener(animation -> textView.setTextColor((int) animation.getAnimatedValue()));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(backgroundColorAnimator, textColorAnimator);
        animatorSet.start();
    }

    /**
     * Maps a layout size: -1 to MATCH_PARENT, 0 to WRAP_CONTENT, a positive value to pixels
     * through DimensionUtils.toPixels truncated to int, and any other negative value to
     * WRAP_CONTENT.
     */
    public static int toDimensionCode(double value) {
        if (value == -1) return ViewGroup.LayoutParams.MATCH_PARENT;
        if (value == 0) return ViewGroup.LayoutParams.WRAP_CONTENT;
        if (value > 0) return (int) (DimensionUtils.toPixels((float) value));
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Builds "PL-" plus len random uppercase letters or digits, with a dash before character 4, 8
     * and so on. For example, len 10 gives the form PL-XXXX-XXXX-XX, and len 0 gives just "PL-".
     */
    public static String generateCode(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        sb.append("PL-");
        Random random = new Random();

        for (int i = 0; i < len; i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            int index = random.nextInt(chars.length());
            char c = chars.charAt(index);
            sb.append(c);
        }
        return sb.toString();
    }

    public static boolean equalsNullSafe(String val1, String val2) {
        if (val1 == null && val2 == null) return true;
        if (val1 == null || val2 == null) return false;
        return val1.equals(val2);
    }
}
