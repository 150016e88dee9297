/*
 * Builder gathers the activity, element config, the two rects and the action listener. show then
 * builds the flow content and wraps it, with an optional Arrow, in a vertical bubble. It puts the
 * bubble in a full-screen Spotlight and attaches that to the activity's decor view. Placement
 * waits for a posted pass after layout, since only then are the bubble's size and the overlay's
 * width known. isShowing reports whether that overlay is still attached and dismiss detaches it,
 * so dismiss needs a show before it. Taps outside the bubble reach the listener through onAction
 * as onFlowStep.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder;

/**
 * Tooltip, spotlight or banner anchored to an element rect. The bubble holds the built flow view
 * and sits below the rect, or above it when the rect is in the lower half of the screen. TOOLTIP
 * and SPOTLIGHT point an arrow at the rect; SPOTLIGHT also dims the screen around it. A tap outside
 * the bubble ends the flow.
 */
public class TooltipBuilder implements ViewFinder.OverlayController {
    public Activity activity;
    public ElementConfig element;
    public RectF highlightRect;
    public RectF overlayRect;
    public ViewFinder.ActionListener actionListener;
    /**
     * Built by show: all three stay null before it, and arrow stays null for a BANNER.
     */
    public FrameLayout overlay;
    public LinearLayout bubble;
    public View arrow;

    public TooltipBuilder(Builder builder) {
        this.activity = builder.activity;
        this.element = builder.element;
        this.highlightRect = builder.highlightRect;
        this.overlayRect = builder.overlayRect;
        this.actionListener = builder.actionListener;
    }

    /**
     * Setters return the builder for chaining. Anything left unset stays null, yet show reads
     * element, its view config and highlightRect without checks; overlayRect is read only for
     * SPOTLIGHT.
     */
    public static class Builder {
        public Activity activity;
        public ElementConfig element;
        public RectF highlightRect;
        public RectF overlayRect;
        public ViewFinder.ActionListener actionListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setElement(ElementConfig element) {
            this.element = element;
            return this;
        }

        public Builder setHighlightRect(RectF highlightRect) {
            this.highlightRect = highlightRect;
            return this;
        }

        public Builder setOverlayRect(RectF overlayRect) {
            this.overlayRect = overlayRect;
            return this;
        }

        public Builder setActionListener(ViewFinder.ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        public TooltipBuilder build() {
            return new TooltipBuilder(this);
        }
    }

    @Override
    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
        // With no listener the action is dropped.
        if (actionListener != null) {
            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
        }
    }

    @Override
    public boolean isShowing() {
        // False before show, and false again once the overlay has been removed from its parent.
        return overlay != null && overlay.getParent() != null;
    }

    @Override
    public void show() {
        // A view that fails to build makes addView throw, and FlowStartRunnable then releases the flow.
        View content = FlowViewBuilder.buildRootView(activity, element, actionListener);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The bubble goes below when the rect's centre is in the upper half: with a decor view
        // 2000 px high, a centre at y 600 puts the bubble under the rect and one at y 1400 puts it
        // above.
        boolean below = highlightRect.centerY() < decorView.getHeight() / 2f;
        // Used only for the arrow, so the arrow matches the bubble's configured background; an
        // empty or unparsable colour gives white.
        int color = StringUtils.isValidColor(element.viewConfig.style.backgroundColor) ? Color.parseColor(element.viewConfig.style.backgroundColor) : Color.WHITE;

        // Only SPOTLIGHT gets a hole; for other types the layer draws nothing and only catches
        // taps.
        overlay = new Spotlight(activity, element.type.equals("SPOTLIGHT") ? overlayRect : null);
        // A tap on the layer, outside the bubble, ends every flow with the element id as trigger.
        overlay.setOnClickListener(v -> onAction(element.id, null, null, null, null, true, true));
        bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        // Clickable so taps on the bubble stop here instead of reaching the overlay's end-all
        // listener.
        bubble.setClickable(true);
        if (!element.type.equals("BANNER")) {
            arrow = new Arrow(activity, color, below);
            bubble.addView(arrow, new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.plotline_arrow_width),
                    activity.getResources().getDimensionPixelSize(R.dimen.plotline_arrow_height)));
        }
        // Below the rect, the content goes after the arrow so the arrow sits on top pointing up;
        // above it, the content goes first so the arrow ends the bubble.
        bubble.addView(content, below ? bubble.getChildCount() : 0);
        overlay.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Full size over the decor view, so every tap outside the bubble lands on the overlay.
        decorView.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Placed once measured: centred on the rect and kept inside the screen.
        bubble.post(() -> {
            // Centred on the rect, then clamped to the overlay: an overlay 1080 wide, a bubble 600
            // wide and a rect centre at x 1000 give 700, which is cut to 480 so the bubble's right
            // edge meets the screen edge.
            float x = Math.max(0, Math.min(highlightRect.centerX() - bubble.getWidth() / 2f, overlay.getWidth() - bubble.getWidth()));
            bubble.setX(x);
            // Above the rect, the bubble's bottom meets the rect's top.
            bubble.setY(below ? highlightRect.bottom : highlightRect.top - bubble.getHeight());
            // Arrow x is relative to the bubble, so with the bubble clamped to 480 the arrow still
            // sits under x 1000 on screen.
            if (arrow != null) arrow.setX(highlightRect.centerX() - x - arrow.getWidth() / 2f);
        });
    }

    /**
     * Precondition: show has run and the overlay is still attached, since the parent is read
     * without a check.
     */
    @Override
    public void dismiss() {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    /**
     * Full-screen layer; with a hole rect it dims everything else.
     */
    public static class Spotlight extends FrameLayout {
        public RectF hole;
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Spotlight(Context context, RectF hole) {
            super(context);
            this.hole = hole;
            // With no hole onDraw is skipped, which is why onDraw can use hole without a null
            // check.
            setWillNotDraw(hole == null);
            // A software layer gives the view its own bitmap, so CLEAR erases only this view's dim
            // and the screen below shows through.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Black dim whose alpha comes from an integer resource.
            canvas.drawColor(Color.argb(getResources().getInteger(R.integer.plotline_overlay_alpha), 0, 0, 0));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            float offset = getResources().getDimension(R.dimen.plotline_overlay_offset);
            // The hole grows by offset on every side and uses offset as its corner radius: a hole
            // from x 100 to 300 with offset 8 is cleared from 92 to 308.
            canvas.drawRoundRect(hole.left - offset, hole.top - offset, hole.right + offset, hole.bottom + offset, offset, offset, paint);
        }
    }

    /**
     * Triangle pointing up at the rect when the bubble is below it, down otherwise.
     */
    public static class Arrow extends View {
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public boolean pointsUp;

        public Arrow(Context context, int color, boolean pointsUp) {
            super(context);
            this.pointsUp = pointsUp;
            paint.setColor(color);
        }

        @Override
        public void onDraw(Canvas canvas) {
            Path path = new Path();
            float w = getWidth(), h = getHeight();
            // Pointing up, the base runs along the bottom edge and the tip is at top centre;
            // pointing down, the shape is flipped.
            path.moveTo(0, pointsUp ? h : 0);
            path.lineTo(w / 2f, pointsUp ? 0 : h);
            path.lineTo(w, pointsUp ? h : 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
