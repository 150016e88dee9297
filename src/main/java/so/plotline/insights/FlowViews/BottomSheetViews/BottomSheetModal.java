/*
 * Bottom-sheet dialog that hosts a view built from an element config inside an inflated container
 * layout. create() makes the dialog, stores the config and listener, and asks FlowViewBuilder for
 * the content view. It returns null when no content is built; otherwise attachContentView styles
 * the container, adds the content and expands the sheet. The config has to be set before
 * attachContentView, because without it the dialog dismisses itself instead. Cancelling the dialog
 * reports an end action for the config's id to the listener.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder.ActionListener;

public class BottomSheetModal extends BottomSheetDialog {

    public ElementConfig config;
    public ActionListener listener;

    public BottomSheetModal(Context context) {
        // The transparent style lets the container's own background and corner shape provide the
        // visible sheet.
        super(context, R.style.plotline_modal_transparent);
        View bottomSheetLayout = LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null);
        setContentView(bottomSheetLayout);

        // Cancelling the dialog sends isEnd true with every action field null. config is read when
        // the cancel happens, so setConfig must have run by then.
        this.setOnCancelListener(dialogInterface -> {
            if (listener != null) {
                listener.onAction(config.id, null, null, null, null, false, true);
            }
        });
    }

    public void setConfig(ElementConfig config) {
        this.config = config;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The order matters: the config must be stored before attachContentView, which reads it to
     * style the container.
     */
    public static BottomSheetModal create(Activity activity, ElementConfig config, ActionListener listener) {
        BottomSheetModal modal = new BottomSheetModal(activity);
        modal.setConfig(config);
        modal.setListener(listener);

        View contentView = FlowViewBuilder.buildRootView(activity, config, listener);
        // When the builder returns nothing, the dialog is dropped unshown, so callers must handle
        // a null result.
        if (contentView == null) {
            return null;
        }

        modal.attachContentView(contentView);
        return modal;
    }

    /**
     * Any exception thrown by dismiss() is printed and swallowed.
     */
    public void dismissSafely() {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void attachContentView(View contentView) {
        // The container comes from the layout inflated in the constructor.
        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);
        if (config != null) {
            if (StringUtils.isNotEmpty(config.style.colors.backgroundColor)) {
                dialogLayout.setBackgroundColor(Color.parseColor(config.style.colors.backgroundColor));
            }

            // Rounding needs both a non-zero radius and a background color. The 8 radii are x/y
            // pairs in the order top-left, top-right, bottom-right, bottom-left. Only the first
            // four are set, so a 16 dp radius rounds the two top corners and leaves the bottom
            // square.
            if (config.style.colors.cornerRadius != 0 && StringUtils.isNotEmpty(config.style.colors.backgroundColor)) {
                float rounded = DimensionUtils.dpToPx(config.style.colors.cornerRadius);
                float[] radii = {rounded, rounded, rounded, rounded,
                        0,0, 0, 0};
                ShapeDrawable roundedBackground = new ShapeDrawable(new RoundRectShape(radii, null, null));
                // Drawn in backgroundColor, so a radius without a color keeps the layout's own
                // background.
                roundedBackground.getPaint().setColor(Color.parseColor(config.style.colors.backgroundColor));

                dialogLayout.setBackground(roundedBackground);
            }

            dialogLayout.addView(contentView);

            try {
                // Opens the sheet fully expanded rather than at its peek height.
                getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                // Portrait orientation leaves the behavior's width limit untouched.
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Set max width only in landscape mode
                    int maxWidth = (int) DimensionUtils.dpToPx(config.style.maxWidth);
                    getBehavior().setMaxWidth(maxWidth);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no config, no content is added and the dialog dismisses itself.
            dismissSafely();
        }
    }
}
