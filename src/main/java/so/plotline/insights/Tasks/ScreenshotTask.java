/*
 * Captures the current screen for the Plotline backend. collectPositions walks the visible view
 * tree, or the view of an active dialog, plus any web view elements, and builds a JSON array of
 * element identifiers, fragment containers and pixel rectangles, which it hands to a listener.
 * ScreenshotTask takes a bitmap and such an element array, crops the bitmap to the screen size,
 * writes it as a PNG into app storage and uploads it. On upload success it registers the page
 * using the returned key and the page name, size, elements and orientation captured at
 * construction. When the task ends, on the main thread, it calls the callback and shows the status
 * message as a toast.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * The result string is the status message shown to the user, and each exit of doInBackground
 * returns one of three fixed messages.
 */
public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    /**
     * Notified from onPostExecute when the task ends, whatever the outcome, before the toast is
     * shown.
     */
    public interface ScreenshotCallback {
        void onDone();
    }

    /**
     * Replaced by a cropped copy in doInBackground when the capture is at least screen-sized.
     */
    public Bitmap screenshot;
    public String pageName;
    public String filePath;
    /**
     * Element descriptions, such as the array built by collectPositions, passed unchanged to
     * registerPage.
     */
    public JSONArray elements;
    public Activity activity;
    /**
     * Screen height and width in pixels, read at construction; they bound the crop and are sent
     * with the page.
     */
    public int height;
    public int width;
    /**
     * Only a landscape configuration overrides this default; any other orientation is reported as
     * portrait.
     */
    public String orientation = "PORTRAIT";
    public ScreenshotCallback callback;

    public ScreenshotTask(Activity activity, ScreenshotCallback callback, Bitmap screenshot, JSONArray elements) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.elements = elements;
        // Every task writes the same fixed file name in internal storage, so a new capture
        // overwrites the previous PNG.
        this.filePath = activity.getFilesDir() + "/lumcsbtjdersaxql.png";
        this.height = DimensionUtils.getScreenHeight(activity);
        this.width = DimensionUtils.getScreenWidth(activity);
        // The page name is read here, so the upload is tagged with the page that was current when
        // the task was created, not when it runs.
        this.pageName = Plotline.getInstance().getCurrentPage();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = "LANDSCAPE";
        }

        this.screenshot = screenshot;
    }

    @Override
    public String doInBackground(Void... voids) {
        // A null bitmap stops before any file or network work; onPostExecute still runs the
        // callback and shows this message.
        if (screenshot == null) {
            return "Screenshot Capture Failed";
        }
        // Cropping happens only when the bitmap covers the screen in both directions; for example,
        // a 1080x2400 capture on a 1080x2340 screen keeps its top 2340 rows, while a smaller
        // capture is saved uncropped.
        if (screenshot.getHeight() >= height && screenshot.getWidth() >= width) {
            screenshot = Bitmap.createBitmap(screenshot, 0, 0, width, height);
        }

        // Save screenshot
        File file = new File(filePath);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 85 does not change the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "Screenshot Save Failed";
        }

        // The returned message reflects only capture and save; the upload outcome is delivered to
        // this callback and is never shown to the user.
        ApiRequests.uploadPageCapture(pageName, filePath, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject uploadData) {
                try {
                    // Registration needs the "key" from the upload response; if it is missing, the
                    // JSONException is logged and the page is not registered.
                    ApiRequests.registerPage(uploadData.getString("key"), ScreenshotTask.getPageName(ScreenshotTask.this), ScreenshotTask.getHeight(ScreenshotTask.this), ScreenshotTask.getWidth(ScreenshotTask.this), ScreenshotTask.getElements(ScreenshotTask.this), ScreenshotTask.getOrientation(ScreenshotTask.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String message) {
        super.onPostExecute(message);
        // The callback runs before the toast, so a toast failure, which is caught below, cannot
        // skip it.
        callback.onDone();
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These static accessors let the anonymous upload callback read the fields this task captured.
     */
    public static String getPageName(ScreenshotTask task) {
        return task.pageName;
    }

    public static int getHeight(ScreenshotTask task) {
        return task.height;
    }

    public static int getWidth(ScreenshotTask task) {
        return task.width;
    }

    public static JSONArray getElements(ScreenshotTask task) {
        return task.elements;
    }

    public static String getOrientation(ScreenshotTask task) {
        return task.orientation;
    }
    
    /**
     * Builds the element list on the calling thread because it reads view geometry and fragment
     * state. The listener is called directly at the end, or from the web bridge's element callback
     * when a web page is current.
     */
    public static void collectPositions(Activity activity, final PlotlineScreenshotPositionsCompleteListener listener) {
        ViewGroup rootViewGroup = activity.findViewById(android.R.id.content);
        DialogFragment currentDialogFragment = PlotlineInternal.findActiveDialogFragment();
        int navigationBarHeight = 0;
        
        // While a dialog is shown, elements are collected from the dialog's view
        if (currentDialogFragment != null) {
            rootViewGroup = (ViewGroup) currentDialogFragment.getView();
            // Inside a dialog, the navigation bar height, passed through dpToPx, is added to every
            // y; outside a dialog this offset stays 0.
            navigationBarHeight = (int) DimensionUtils.dpToPx(PlotlineInternal.getNavigationBarHeight(activity));
        }
        final JSONArray positions = new JSONArray();

        List<Pair<String, RectF>> fragmentPosArray = new ArrayList<>();
        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            // Fragment rectangles are gathered once per call and reused for the overlap test of
            // every view.
            fragmentPosArray.addAll(PlotlineUtils.getVisibleFragmentRects());
        }

        // flattenViews puts each parent once before its children.
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View rootChild = rootViewGroup.getChildAt(i);
            ArrayList<View> allChildren = flattenViews(rootChild);
            for (int j = 0; j < allChildren.size(); j++) {
                View child = allChildren.get(j);
                // Views without an identifier are not reported, but their descendants still are,
                // because they are already in the flattened list.
                String viewId = PlotlineUtils.getViewIdentifier(child);
                if (viewId != null) {
                    int[] loc = new int[2];
                    child.getLocationInWindow(loc);
                    JSONObject item = new JSONObject();
                    String container = "";
                    try {
                        // Views whose identifier contains "plotlinefloatingbutton" are left out of
                        // the list.
                        if (viewId.contains("plotlinefloatingbutton")) {
                            continue;
                        }

                        // A container is named only for the NATIVE framework: outside a dialog it
                        // is the visible fragment whose view search for this identifier returns
                        // this exact child, and inside a dialog it is the dialog's class. Other
                        // frameworks send an empty string.
                        if (Plotline.getInstance().getFramework().equals("NATIVE") && currentDialogFragment == null) {
                            try {
                                List<Fragment> fragments = PlotlineUtils.getAllFragments();
                                // There is no break, so if several fragments match, the last one
                                // in getAllFragments order names the container; a failure during
                                // this search keeps whatever container was found so far, and the
                                // view is still reported.
                                for (Fragment fragment : fragments) {
                                    // For a NavHostFragment, use its active child fragment
                                    if (fragment instanceof NavHostFragment) {
                                        // getPrimaryNavigationFragment can return null, which the
                                        // next line skips.
                                        fragment = fragment.getChildFragmentManager().getPrimaryNavigationFragment();
                                    }
                                    if (fragment == null) continue;
                                    if (fragment.isVisible() && fragment.getView() != null && PlotlineUtils.findPlotlineView(activity, fragment.getView(), viewId) != null && PlotlineUtils.findPlotlineView(activity, fragment.getView(), viewId) == child) {
                                        container = fragment.getClass().getSimpleName();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (Plotline.getInstance().getFramework().equals("NATIVE") && currentDialogFragment != null) {
                            container = currentDialogFragment.getClass().getSimpleName();
                        }
                        item.put("clientElementId", viewId);
                        item.put("clientFragmentId", container);

                        if (child instanceof PlotlineWidget) {
                            item.put("isWidget", true);
                        } else {
                            item.put("isWidget", false);
                        }

                        // The position is built before the visibility checks below, and those
                        // checks may still drop the whole item.
                        JSONObject position = new JSONObject();
                        position.put("x", loc[0]);
                        position.put("y", loc[1] + navigationBarHeight);
                        position.put("width", child.getWidth());
                        position.put("height", child.getHeight());
                        item.put("position", position);

                        //skip invisible views (not visible to the user, or height or width 0)
                        if (child.getHeight() == 0 || child.getWidth() == 0) {
                            continue;
                        }
                        // An exception thrown for one view drops only that view, through the empty
                        // catch at the end of the loop body.
                        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                        child.onInitializeAccessibilityNodeInfo(info);
                        if (!info.isVisibleToUser()) {
                            continue;
                        }
                        info.recycle();

                        // Don't add elements that overlapping fragments cover
                        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                            // The overlap test compares the child against the collected fragment
                            // rectangles and passes along the child's own container name.
                            if (PlotlineUtils.isOverlapped(child, container, fragmentPosArray)) {
                                continue;
                            }
                        }

                        positions.put(item);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // When a web page is current, the listener waits for the web view's elements so they can
        // be merged into the same array.
        if (WebBridge.isOnCurrentPage()) {
            WebBridge.requestAllElements(new WebBridge.ResultCallback() {
                @Override
                public void onResult(JSONArray webviewElements) {
                    if (webviewElements != null) {
                        for (int i = 0; i < webviewElements.length(); i++) {
                            try {
                                RectF webviewRect = DimensionUtils.getViewRect(WebBridge.getInstance().webView);
                                JSONObject webviewElementPosition = webviewElements.getJSONObject(i).getJSONObject("position");
                                // Web coordinates arrive in dp relative to the web view; each is
                                // converted with dpToPx and shifted by the web view's on-screen
                                // rectangle, so x 10 becomes dpToPx(10) plus the rectangle's left
                                // edge. Width and height are converted but not shifted.
                                webviewElementPosition.put("x", (int) (DimensionUtils.dpToPx(webviewElementPosition.getInt("x")) + webviewRect.left));
                                webviewElementPosition.put("y", (int) (DimensionUtils.dpToPx(webviewElementPosition.getInt("y")) + webviewRect.top));
                                webviewElementPosition.put("width", (int) DimensionUtils.dpToPx(webviewElementPosition.getInt("width")));
                                webviewElementPosition.put("height", (int) DimensionUtils.dpToPx(webviewElementPosition.getInt("height")));

                                webviewElements.getJSONObject(i).put("position", webviewElementPosition);
                                // A malformed element is logged and skipped, and the remaining
                                // elements are still added.
                                positions.put(webviewElements.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A null result still reaches the listener, carrying the native elements only.
                    listener.onPositionsReady(positions);
                }

                // The other two result overloads are not used for this request.
                @Override
                public void onResult(List<ElementSearchObject> results) {

                }

                @Override
                public void onResult(RectF rect) {

                }
            });
        } else {
            // Without a current web page, the listener is called immediately on this thread.
            listener.onPositionsReady(positions);
        }
    }

    /**
     * Returns the view itself when it is not a group. Otherwise it returns the group once, before
     * its children's flattened lists, so a group with three leaf children gives [g, a, b, c], and
     * a group with no children gives an empty list.
     */
    public static ArrayList<View> flattenViews(View view) {
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> res = new ArrayList<>();
            res.add(view);
            return res;
        }
        ArrayList<View> res = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            ArrayList<View> thisList = new ArrayList<>();
            // The group is added only with its first child, so it appears once and directly before
            // that child's views.
            if (i == 0) thisList.add(view);
            thisList.addAll(flattenViews(child));
            res.addAll(thisList);
        }
        return res;
    }
}
