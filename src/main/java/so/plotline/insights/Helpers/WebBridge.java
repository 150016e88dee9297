/*
 * Connects one WebView page to the SDK in both directions. A process-wide singleton holds the
 * attached WebView, an attached flag and a page key taken from the host activity, and attach
 * registers a JsBridge under the JavaScript name Plotline. Each native request stores a
 * ResultCallback under a random request id and runs an injected script on the WebView's thread.
 * The script calls back into JsBridge with that id, which delivers the result and removes the
 * entry. The page can also send track, identify and log calls through the same bridge.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

public class WebBridge {

    public static WebBridge instance;
    public WebView webView;
    public boolean attached = false;
    /**
     * Set by bindWebView to "a:" plus the activity's local class name and compared with Plotline's
     * current page by isOnCurrentPage; it stays empty until a WebView is bound.
     */
    public String currentPageKey = "";
    /**
     * Maps each request id to its waiting callback. It is synchronized because JsBridge methods
     * run on a WebView background thread while requests are added from the caller's thread.
     * Entries are removed only when the matching JavaScript callback arrives.
     */
    public Map<String, ResultCallback> pendingCallbacks = Collections.synchronizedMap(new HashMap<>());

    public static WebBridge getInstance() {
        if (instance == null) {
            instance = new WebBridge();
        }
        return instance;
    }

    /**
     * True only after attach, and only while Plotline's current page string equals the key
     * recorded when the WebView was bound.
     */
    public static boolean isOnCurrentPage() {
        return getInstance().isAttached() && getInstance().currentPageKey.equals(Plotline.getInstance().getCurrentPage());
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, and returns null when the chain
     * ends without one.
     */
    public final Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * A null activity is resolved from the WebView's own context before the page key is built.
     */
    public void bindWebView(WebView wView, Activity activity) {
        webView = wView;
        if (activity == null) activity = getActivity(webView);
        currentPageKey = "a:" + activity.getLocalClassName();
    }

    /**
     * Must run before any request method, since those use webView directly. The interface name
     * Plotline is what the injected scripts call as window.Plotline.
     */
    public void attach(WebView wView, Activity activity) {
        WebBridge.getInstance().bindWebView(wView, activity);
        WebBridge.getInstance().setAttached(true);
        WebBridge.getInstance().webView.addJavascriptInterface(new JsBridge(wView.getContext()), "Plotline");
    }

    public class JsBridge {
        public Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void logMessage(String message) {
            Log.d("Plotline", message);
        }

        @JavascriptInterface
        public void track(String event) {
            Plotline.track(event);
        }

        /**
         * properties must be a JSON object string; malformed JSON is logged and the event is not
         * tracked.
         */
        @JavascriptInterface
        public void track(String event, String properties) {
            try {
                JSONObject json = new JSONObject(properties);
                Plotline.track(event, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * userProps must be a JSON object string; malformed JSON is logged and identify is not
         * called.
         */
        @JavascriptInterface
        public void identify(String userProps) {
            try {
                JSONObject json = new JSONObject(userProps);
                Plotline.identify(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives the array built by requestAllElements and calls the callback on this bridge
         * thread. The entry is removed whether or not parsing worked, so a malformed payload
         * leaves the callback uncalled.
         */
        @JavascriptInterface
        public void allElements(String requestId, String elements) {
            try {
                JSONArray jsonArray = new JSONArray(elements);
                if (pendingCallbacks.containsKey(requestId) && pendingCallbacks.get(requestId) != null) {
                    pendingCallbacks.get(requestId).onResult(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (pendingCallbacks.containsKey(requestId)) {
                pendingCallbacks.remove(requestId);
            }
        }

        /**
         * Receives the subset that requestElementsPresence found on the page, rebuilt as
         * ElementSearchObject instances. If any entry fails to parse, the whole result is dropped
         * and the callback is not called, but the entry is still removed.
         */
        @JavascriptInterface
        public void areViewsPresentJS(String requestId, String jsonStr) {
            List<ElementSearchObject> elementSearchObjectsPresent = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    elementSearchObjectsPresent.add(new ElementSearchObject(jsonArray.getJSONObject(i)));
                }
                if (pendingCallbacks.containsKey(requestId) && pendingCallbacks.get(requestId) != null) {
                    pendingCallbacks.get(requestId).onResult(elementSearchObjectsPresent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (pendingCallbacks.containsKey(requestId)) {
                pendingCallbacks.remove(requestId);
            }
        }

        /**
         * Receives one element's position for requestViewPosition. The callback is read now and
         * run on the main thread; the entry can be removed at once because the posted task keeps
         * its own reference.
         */
        @JavascriptInterface
        public void viewPosition(String requestId, String posStr) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (pendingCallbacks.containsKey(requestId) && pendingCallbacks.get(requestId) != null) {
                ResultCallback callback = pendingCallbacks.get(requestId);

                mainHandler.post(() -> {
                    // An empty string is the script's signal that the hostname differs or the
                    // element is missing or hidden, and it maps to a null rect.
                    if (!posStr.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(posStr);
                            // The rect is (x, y, x+width, y+height), with each value first scaled
                            // by DimensionUtils.toPixels; scaled values 10, 20, 100 and 50 give
                            // (10, 20, 110, 70).
                            int left = (int) DimensionUtils.toPixels(jsonObject.getInt("x"));
                            int top = (int) DimensionUtils.toPixels(jsonObject.getInt("y"));
                            int width = (int) DimensionUtils.toPixels(jsonObject.getInt("width"));
                            int height = (int) DimensionUtils.toPixels(jsonObject.getInt("height"));
                            int right = left + width;
                            int bottom = top + height;
                            RectF rect = new RectF(left, top, right, bottom);
                            callback.onResult(rect);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The (RectF) null cast picks the RectF overload out of the three
                            // onResult methods.
                            callback.onResult((RectF) null);
                        }
                    } else {
                        callback.onResult((RectF) null);
                    }
                });
            }
            if (pendingCallbacks.containsKey(requestId)) {
                pendingCallbacks.remove(requestId);
            }
        }

        /**
         * Lets the page ask whether a Plotline study is currently shown.
         */
        @JavascriptInterface
        public boolean isPlotlineVisible() {
            return Plotline.getInstance().getStudyShown();
        }
    }

    /**
     * One interface serves all three request kinds. Each request calls only its own overload
     * (rect, element list or raw JSON array); the other two are not called for that request.
     */
    public interface ResultCallback {
        void onResult(RectF rect);
        void onResult(List<ElementSearchObject> elements);
        void onResult(JSONArray elements);
    }

    /**
     * Decimal digits from 0 to 9,999,999, so the id can be written unquoted into the scripts as a
     * number literal. It is not checked against ids already pending.
     */
    public static String generateRequestId() {
        return String.valueOf(new Random().nextInt(10000000));
    }

    /**
     * Asks the page for every element that has an id and lies fully inside the viewport. Each
     * entry holds the page hostname as clientFragmentId, the element id, and its rounded position
     * in CSS pixels; the raw array reaches callback.onResult(JSONArray).
     */
    public static void requestAllElements(ResultCallback callback) {
        String requestId = generateRequestId();

        // Cap on the number of pending requests
        if (getInstance().pendingCallbacks.size() > 10) return;

        // This is reached with at most 10 entries pending, so the map holds up to 11. When a
        // request is refused, its callback is never called.
        getInstance().pendingCallbacks.put(requestId, callback);

        // Posted to the WebView's thread because loadUrl must run there; a javascript: URL runs
        // the script in the current page instead of navigating away.
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // isHidden counts an element as hidden when it has no offsetParent, zero width or
                // height, no id, or an edge outside the viewport, allowing 1 px past the bottom
                // and right edges. The same check appears in all three scripts.
                String script = "javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elements = document.getElementsByTagName('*');" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id " +
                        "|| rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 " +
                        "|| rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var elementsArray = [];" +
                        "for (var i = 0; i < elements.length; i++) {" +
                        "var element = elements[i];" +
                        "var rect = element.getBoundingClientRect();" +
                        "var elementObject = {" +
                        "    'clientFragmentId':  hostname," +
                        "    'clientElementId': element.id," +
                        "    'position': {" +
                        "        'x': Math.round(rect.left),"+
                        "        'y': Math.round(rect.top),"+
                        "        'width': Math.round(rect.width),"+
                        "        'height': Math.round(rect.height), " +
                        "    }" +
                        "};" +
                        "if (!isHidden(element)) " +
                        "elementsArray.push(elementObject);" +
                        "}" +
                        "window.Plotline.allElements("+ requestId + ", JSON.stringify(elementsArray));" +
                        "})()";
                getInstance().webView.loadUrl(script);
            }
        });
    }

    /**
     * Looks up one element by id, and only when the page hostname equals webFragmentId. If the
     * hostname differs, or the element is missing or hidden, the page answers with an empty string
     * and the callback gets null.
     */
    public static void requestViewPosition(String webFragmentId, String elementId, ResultCallback callback) {
        String requestId = generateRequestId();

        // Cap on the number of pending requests
        if (getInstance().pendingCallbacks.size() > 10) return;

        getInstance().pendingCallbacks.put(requestId, callback);

        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns both ids into quoted, escaped string literals before they
                // are placed into the script.
                String script = "javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id " +
                        "|| rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 " +
                        "|| rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "if (hostname !== " + JSONObject.quote(webFragmentId) + ") {window.Plotline.viewPosition(" + requestId + ", ''); return;}" +
                        "var element = document.getElementById(" + JSONObject.quote(elementId) + ");" +
                        "if (!element || isHidden(element)) {window.Plotline.viewPosition(" + requestId + ", ''); return;}" +
                        "var rect = element.getBoundingClientRect();" +
                        "var position = {" +
                        "        'x': Math.round(rect.left),"+
                        "        'y': Math.round(rect.top),"+
                        "        'width': Math.round(rect.width),"+
                        "        'height': Math.round(rect.height)," +
                        "};" +
                        "window.Plotline.viewPosition("+ requestId + ", JSON.stringify(position));" +
                        "})()";
                getInstance().webView.loadUrl(script);
            }
        });
    }

    /**
     * Sends the search objects into the page and gets back those whose clientFragmentId equals the
     * page hostname and whose clientElementId names an element that exists and is not hidden.
     */
    public static void requestElementsPresence(List<ElementSearchObject> elementSearchObjects, ResultCallback callback) {
        String requestId = generateRequestId();

        // Cap on the number of pending requests
        if (getInstance().pendingCallbacks.size() > 10) return;

        getInstance().pendingCallbacks.put(requestId, callback);

        // The array is turned into JSON text here and placed into the script as a JavaScript array
        // literal.
        JSONArray elementSearchArray = new JSONArray();
        for (ElementSearchObject obj : elementSearchObjects) {
            elementSearchArray.put(obj.toJSON());
        }

        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                String script = "javascript:(function() { " +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id " +
                        "|| rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 " +
                        "|| rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elementSearchObjects = " + elementSearchArray.toString() + ";" +
                        "var elementSearchObjectsPresent = [];" +
                        "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                        "   var searchObj = elementSearchObjects[i];" +
                        "   if (searchObj.clientFragmentId !== hostname) continue;" +
                        "   var element = document.getElementById(searchObj.clientElementId);" +
                        "   if (!element || isHidden(element)) continue;" +
                        "       elementSearchObjectsPresent.push(searchObj);" +
                        "} " +
                        "window.Plotline.areViewsPresentJS(" + requestId + ", JSON.stringify(elementSearchObjectsPresent));" +
                        "})()";
                getInstance().webView.loadUrl(script);
            }
        });
    }
}
