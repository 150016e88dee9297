package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.ViewFinder;

/**
 * WebView element of a flow. The content is a URL or an HTML document; the page reports its
 * actions through window.Plotline.onAction, which reach the flow's action listener on the main
 * thread.
 */
public class WebFlowView extends WebView {
    public ViewFinder.ActionListener callback;

    @SuppressLint("SetJavaScriptEnabled")
    public WebFlowView(Context context, ViewConfig viewConfig, ViewFinder.ActionListener callback) {
        super(context);
        this.callback = callback;
        getSettings().setJavaScriptEnabled(true);
        // Exposes this object to the page as window.Plotline.
        addJavascriptInterface(this, "Plotline");
        String content = viewConfig.content;
        // Only an http or https prefix is loaded as a URL. Anything else is taken as HTML with no
        // base URL.
        if (content.startsWith("http://") || content.startsWith("https://")) {
            loadUrl(content);
        } else {
            loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    /**
     * Same arguments as a button's action: id, type, value and platform, then whether the flow
     * ends. The trigger id is the flow on screen.
     */
    @JavascriptInterface
    public void onAction(String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
        // JavaScript calls arrive off the main thread, so the callback is posted to this view's
        // thread. The flow id is read when the post runs.
        post(() -> {
            if (callback != null)
                callback.onAction(ViewFinder.getCurrentFlowId(), id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
        });
    }
}
