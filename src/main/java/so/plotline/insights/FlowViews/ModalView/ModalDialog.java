/*
 * Shows a flow's root view inside a transparent-themed dialog, and sends touches that land on an
 * embedded WebView straight to that WebView. The static create builds the dialog, stores the flow
 * config and listener, builds the view with FlowViewBuilder and attaches it. It returns null when
 * no view is built. attachView applies the background colour and corner radius, adds the view,
 * then records the first WebView's screen rectangle after layout. dispatchTouchEvent compares each
 * touch's raw screen coordinates with that rectangle. Cancelling the dialog reports to the
 * listener with the flow's id.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder;

public class ModalDialog extends Dialog {
    /**
     * Read by attachView and by the cancel listener, so it must be set before attachView runs;
     * create sets it first.
     */
    public ElementConfig flow;
    public ViewFinder.ActionListener listener;
    public WebView webView;
    /**
     * Screen coordinates of the WebView, filled in asynchronously after layout and compared with
     * raw touch coordinates.
     */
    public RectF webBounds;

    public ModalDialog(Context context) {
        super(context, R.style.plotline_dialog_transparent);
        View layout = LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null);
        setContentView(layout);
        // Runs only when the dialog is cancelled, not on a plain dismiss, and passes the flow id
        // with a true final flag to the listener.
        setOnCancelListener(dialogInterface -> {
            if (listener != null) listener.onAction(flow.id, null, null, null, null, false, true);
        });
    }

    public void attachView(View view) {
        LinearLayout dlgLayout = findViewById(R.id.ll_dialog_layout);
        // Without a flow there is nothing to style, so the view is never added and the dialog is
        // dismissed instead.
        if (flow != null) {
            if (StringUtils.isNotEmpty(flow.style.dialog.backgroundColor)) {
                dlgLayout.setBackgroundColor(Color.parseColor(flow.style.dialog.backgroundColor));
            }

            // The rounded shape replaces the plain background set above and is drawn in
            // backgroundColor, so a radius without a color keeps the layout's own background.
            if (flow.style.dialog.cornerRadius != 0 && StringUtils.isNotEmpty(flow.style.dialog.backgroundColor)) {
                final float r = DimensionUtils.dpToPx(flow.style.dialog.cornerRadius);
                // The eight values are an x and a y radius for each of the four corners, all equal
                // here for uniform rounding.
                float[] radii = {r, r, r, r, r, r, r, r};
                ShapeDrawable roundedBackground = new ShapeDrawable(new RoundRectShape(radii, null, null));
                roundedBackground.getPaint().setColor(Color.parseColor(flow.style.dialog.backgroundColor));
                dlgLayout.setBackground(roundedBackground);
            }

            dlgLayout.addView(view);

            // Remember the web view's screen bounds so touches inside it can be forwarded to it
            webView = findWebView(view);
            if (webView != null) {
                // Posted so that position and size are read after the view has been attached and
                // laid out, since width and height are zero before layout. The rectangle is
                // captured once.
                webView.post(() -> {
                    try {
                        int[] position = new int[2];
                        webView.getLocationOnScreen(position);
                        int x = position[0];
                        int y = position[1];
                        webBounds = new RectF(x, y, x + webView.getWidth(), y + webView.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } else {
            dismissDialog();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Raw coordinates are screen-relative, matching getLocationOnScreen. A touch inside
            // the rectangle goes to the WebView and skips the dialog's own dispatch. Any exception
            // falls through to normal dispatch.
            if (webView != null && webBounds.contains(event.getRawX(), event.getRawY()))
                return webView.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchTouchEvent(event);
    }

    public void setFlow(ElementConfig flow) {
        this.flow = flow;
    }

    public void setListener(ViewFinder.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a dialog that is not yet shown, so the caller must call show. Flow and listener are
     * set before attachView because attachView reads the flow.
     */
    public static ModalDialog create(Activity activity, ElementConfig flow, ViewFinder.ActionListener listener) {
        ModalDialog dialog = new ModalDialog(activity);
        dialog.setFlow(flow);
        dialog.setListener(listener);
        View flowView = FlowViewBuilder.buildRootView(activity, flow, listener);
        if (flowView == null) return null;

        dialog.attachView(flowView);
        return dialog;
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                WebView webView = findWebView(viewGroup.getChildAt(i));
                if (webView != null) return webView;
            }
        }
        return null;
    }

    /**
     * Exceptions from dismiss are printed and swallowed, so callers such as attachView carry on.
     */
    public void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
