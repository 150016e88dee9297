/*
 * Shows a flow step as a full-screen activity, with content, an optional sticky element and a
 * close button built from an ElementConfig. The flow and listener live in static fields set by
 * setFlowStepAndActionListener, and onCreate reads them, so they must be set before the activity
 * starts. Only one instance is tracked: onCreate finishes any earlier one through the static weak
 * reference before registering itself. setupView then builds the views in a fixed order, because
 * later steps add to the container that setupBaseLayout creates.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.Objects;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.ImageElement;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder;

public class FlowActivity extends Activity {

    public View stickyView;
    public View contentView;
    public FrameLayout contentContainer;
    /**
     * These fields are shared by every instance, and the last call to setFlowStepAndActionListener
     * wins.
     */
    public static ElementConfig flow;
    public static ViewFinder.ActionListener actionListener;

    /**
     * The reference is weak, so this static field doesn't keep a finished activity alive.
     * isShowing only checks that the reference object exists, not that it still points to an
     * activity.
     */
    public static WeakReference<FlowActivity> instance;
    public ViewConfig primaryElement;
    public ViewConfig stickyElement;

    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * Finishes the registered activity if it is still reachable; any exception is printed and
     * swallowed.
     */
    public static void dismissActivity() {
        try {
            FlowActivity activity = null;
            if (instance != null) {
                activity = instance.get();
            }

            if (activity != null) {
                activity.finish();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setFlowStepAndActionListener(ElementConfig flow, final ViewFinder.ActionListener actListener) {
        FlowActivity.flow = flow;
        FlowActivity.actionListener = actListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features are requested before setupView adds content, because the platform
        // rejects such requests once content exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        // At this point instance still refers to any earlier activity, so this call finishes that
        // one before the reference is replaced below.
        dismissActivity();

        instance = new WeakReference<>(this);

        setupView();
    }

    @Override
    public void onDestroy() {
        // The reference is cleared so that isShowing reports false after the activity is
        // destroyed, unless a newer activity has registered itself since.
        if (instance != null && instance.get() == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void setupActionButtons() {
        try {
            // Any exception in here is caught and printed, and the screen is then left without a
            // close button.
            ImageElement close = flow.viewConfig.closeButton;

            // Size and margin are converted from dp to pixels first, so the extra 60 added below
            // is in pixels.
            int size = (int) DimensionUtils.dpToPx(close.size);
            int margin = (int) DimensionUtils.dpToPx(close.margin);

            final ImageView closeIV;
            if (flow.closeButtonOnRight) { //right
                closeIV = DimensionUtils.createImageView(this, close.image, size, Gravity.TOP | Gravity.END, margin + 60, margin, 0, 0);
            } else { // left
                closeIV = DimensionUtils.createImageView(this, close.image, size, Gravity.TOP | Gravity.LEFT, margin + 60, 0, 0, margin);
            }

            if (closeIV != null) {
                contentContainer.addView(closeIV);
                // The click reports the close with the flow id, then finishes the activity only
                // for flows of type "ACTIVITY"; other types leave it open here.
                closeIV.setOnClickListener(view -> {
                    actionListener.onAction(flow.id, null, null, null, null, true, true);
                    if (Objects.equals(flow.type, "ACTIVITY"))
                        dismissActivity();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, which stops setupView, when flow is null or any step throws. It also creates
     * contentContainer, which setupStickyLayout and setupActionButtons add to, so it must run
     * before them.
     */
    public LinearLayout setupBaseLayout() {
        try {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (flow != null) {
                if (StringUtils.isNotEmpty(flow.viewConfig.frameStyle.backgroundColor)) {
                    linearLayout.setBackgroundColor(Color.parseColor(flow.viewConfig.frameStyle.backgroundColor));
                }

                // When a corner radius is set, this background replaces the plain color set above.
                // It is drawn in backgroundColor, so without a color the plain layout stays.
                if (flow.viewConfig.frameStyle.cornerRadius != 0 && StringUtils.isNotEmpty(flow.viewConfig.frameStyle.backgroundColor)) {
                    //NOTE: Only the top corners are rounded
                    float rad = DimensionUtils.dpToPx(flow.viewConfig.frameStyle.cornerRadius);
                    // The eight values are x/y radius pairs for the top-left, top-right,
                    // bottom-right and bottom-left corners.
                    float[] radArray = {rad, rad, rad, rad, 0, 0, 0, 0};

                    // Null inset and inner radii give a solid, filled shape.
                    ShapeDrawable backShape = new ShapeDrawable(new RoundRectShape(radArray, null, null));
                    backShape.getPaint().setColor(Color.parseColor(flow.viewConfig.frameStyle.backgroundColor));

                    linearLayout.setBackground(backShape);
                }

                ScrollView sv = new ScrollView(this);
                // Fill-viewport stretches short content to the full height instead of leaving it
                // at its natural size.
                sv.setFillViewport(true);
                sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                sv.addView(contentView);

                contentContainer = new FrameLayout(this);
                contentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                contentContainer.addView(sv);
            } else {
                dismissActivity();
                return null;
            }
            return linearLayout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setupStickyLayout() {
        try {
            if (stickyView != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The horizontal and vertical gravity names are combined with a bitwise OR into
                // one FrameLayout gravity.
                lp.gravity = FlowViewBuilder.gravityFromName(stickyElement.horizontalGravity) | FlowViewBuilder.gravityFromName(stickyElement.verticalGravity);
                // Margins are stored as [top, right, bottom, left] and are reordered here into the
                // left, top, right, bottom order that setMargins takes.
                int top = (int) DimensionUtils.dpToPx(stickyElement.margins[0]);
                int right = (int) DimensionUtils.dpToPx(stickyElement.margins[1]);
                int bottom = (int) DimensionUtils.dpToPx(stickyElement.margins[2]);
                lp.setMargins((int) DimensionUtils.dpToPx(stickyElement.margins[3]), top, right, bottom);

                // The sticky view is added after the scroll view, so it is drawn above the
                // scrolling content and doesn't move with it.
                contentContainer.addView(stickyView, lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects at least one child in the flow: the first is the primary element and the second, if
     * present, is the sticky one.
     */
    public void setupView() {
        if (flow == null) return;
        primaryElement = flow.viewConfig.children.get(0);

        if (flow.viewConfig.children.size() > 1) {
            stickyElement = flow.viewConfig.children.get(1);
        }

        if (stickyElement != null) {
            stickyView = FlowViewBuilder.buildView(new ContextThemeWrapper(this, R.style.plotline_modal), stickyElement, flow, actionListener, false);
        }

        // FULLPAGEMODAL builds the whole frame; any other action builds only the first element.
        if (Objects.equals(flow.type, "FULLPAGEMODAL"))
            contentView = FlowViewBuilder.buildRootView(this, flow, actionListener);
        else
            contentView = FlowViewBuilder.buildView(new ContextThemeWrapper(this, R.style.plotline_modal), primaryElement, flow, actionListener, false);

        if (contentView == null) return;

        LinearLayout rootContainer = setupBaseLayout();
        if (rootContainer == null) return;

        setupStickyLayout();

        setupActionButtons();

        // The container is attached only after the sticky view and close button are in it.
        rootContainer.addView(contentContainer);

        // addContentView adds this layout to the window's content without replacing what is
        // already there.
        addContentView(rootContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
