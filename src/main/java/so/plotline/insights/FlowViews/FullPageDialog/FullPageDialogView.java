/*
 * Shows the same flow layout as a full-screen Dialog instead of an activity: a primary view in a
 * scroll view, an optional sticky element above it and a close button. create is the entry point
 * and fixes the call order, because populate reads the flow and listener, which must be set before
 * it runs. The constructor inflates the dialog's content, and populate fills the inflated root
 * layout found by id instead of setting new content. Both cancelling the dialog and tapping close
 * report to the action listener.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Objects;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.ImageElement;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder;

public class FullPageDialogView extends Dialog {
    public View stickyView;
    public View contentView;
    public FrameLayout contentContainer;
    public ElementConfig flow;
    public ViewFinder.ActionListener actionListener;
    public ViewConfig primaryElement;
    public ViewConfig stickyElement;

    public FullPageDialogView(Context context) {
        // The platform's black full-screen theme removes the title bar and the status bar for this
        // dialog.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        int layout = R.layout.plotline_full_page_dialog;

        View dialogView = LayoutInflater.from(context).inflate(layout, null);
        setContentView(dialogView);
        // The cancel callback passes false where the close button passes true in the same argument
        // position. With no listener set, cancelling reports nothing.
        setOnCancelListener((DialogInterface di) -> {
            if (actionListener != null)
                actionListener.onAction(flow.id, null, null, null, null, false, true);
        });
        // Dialog window animations
        getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation;
    }

    /**
     * Builds and fills the dialog but doesn't show it; the caller still has to call show.
     */
    public static FullPageDialogView create(Activity activity, ElementConfig flow, ViewFinder.ActionListener actionListener) {
        FullPageDialogView dialogView = new FullPageDialogView(activity);
        dialogView.setFlow(flow);
        dialogView.setActionListener(actionListener);
        dialogView.populate(activity);
        return dialogView;
    }

    public void setFlow(ElementConfig flow) {
        this.flow = flow;
    }

    public void setActionListener(ViewFinder.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Catches and prints any exception from dismiss instead of letting it reach the caller.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addCloseButton(Context context) {
        try {
            ImageElement close = flow.viewConfig.closeButton;

            int size = (int) DimensionUtils.dpToPx(close.size);
            int margin = (int) DimensionUtils.dpToPx(close.margin);

            // The close button is placed on the side the flow names, 60 px lower than the
            // configured dp margin.
            final ImageView closeIV = flow.closeButtonOnRight
                    ? DimensionUtils.createImageView(context, close.image, size, Gravity.TOP | Gravity.END, margin + 60, margin, 0, 0)
                    : DimensionUtils.createImageView(context, close.image, size, Gravity.TOP | Gravity.LEFT, margin + 60, 0, 0, margin);

            if (closeIV != null) {
                // The button is added after the scroll view and sticky view, so it is drawn above
                // both.
                contentContainer.addView(closeIV);
                // The click only reports the action; unlike FlowActivity's close button, nothing
                // here dismisses the dialog.
                closeIV.setOnClickListener(view -> actionListener.onAction(flow.id, null, null, null, null, true, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, which stops populate, when flow is null or any step throws. It also creates
     * contentContainer, which addStickyView and addCloseButton need, so it must run before them.
     */
    public LinearLayout buildBaseLayout() {
        try {
            LinearLayout linearLayout = findViewById(R.id.ll_dialog_layout);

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

                    ShapeDrawable backShape = new ShapeDrawable(new RoundRectShape(radArray, null, null));
                    backShape.getPaint().setColor(Color.parseColor(flow.viewConfig.frameStyle.backgroundColor));

                    linearLayout.setBackground(backShape);
                }

                ScrollView sv = new ScrollView(getContext());
                // Fill-viewport stretches short content to the full height of the dialog.
                sv.setFillViewport(true);
                sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                sv.addView(contentView);

                contentContainer = new FrameLayout(getContext());
                contentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                contentContainer.addView(sv);
            } else {
                // With no flow, the dialog is dismissed and nothing is built.
                dismissSafely();
                return null;
            }
            return linearLayout;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addStickyView() {
        try {
            if (stickyView != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The gravity names from the element are combined with a bitwise OR into one
                // FrameLayout gravity.
                lp.gravity = FlowViewBuilder.gravityFromName(stickyElement.horizontalGravity) | FlowViewBuilder.gravityFromName(stickyElement.verticalGravity);
                // Margins arrive as [top, right, bottom, left]; for example, {8, 0, 16, 4} dp
                // becomes setMargins(4, 8, 0, 16) after each value is converted to pixels.
                int top = (int) DimensionUtils.dpToPx(stickyElement.margins[0]);
                int right = (int) DimensionUtils.dpToPx(stickyElement.margins[1]);
                int bottom = (int) DimensionUtils.dpToPx(stickyElement.margins[2]);
                lp.setMargins((int) DimensionUtils.dpToPx(stickyElement.margins[3]), top, right, bottom);

                contentContainer.addView(stickyView, lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the flow to be set and to have at least one child; any children beyond the second
     * are ignored.
     */
    public void populate(Activity activity) {
        primaryElement = flow.viewConfig.children.get(0);

        if (flow.viewConfig.children.size() > 1) {
            stickyElement = flow.viewConfig.children.get(1);
        }

        if (stickyElement != null) {
            stickyView = FlowViewBuilder.buildView(new ContextThemeWrapper(activity, R.style.plotline_modal), stickyElement, flow, actionListener, false);
        }

        // FULLPAGEMODAL builds the whole frame; any other action builds only the first element.
        if (Objects.equals(flow.type, "FULLPAGEMODAL"))
            contentView = FlowViewBuilder.buildRootView(activity, flow, actionListener);
        else
            contentView = FlowViewBuilder.buildView(new ContextThemeWrapper(activity, R.style.plotline_modal), primaryElement, flow, actionListener, false);

        // If the content can't be built, the dialog keeps only its inflated layout.
        if (contentView == null) return;

        LinearLayout rootContainer = buildBaseLayout();
        if (rootContainer == null) return;

        addStickyView();

        addCloseButton(activity);

        // Nothing is attached to the dialog's layout until the sticky view and close button are
        // already in the container.
        rootContainer.addView(contentContainer);
    }
}
