/*
 * Attaches a Material badge to the top-end corner of an anchor view, styled from the element
 * config's offsets, colors and optional number. show() builds a fresh drawable on each call and
 * posts the attach onto the anchor's message queue. dismiss() posts the detach of the drawable
 * that show() last created. The attached flag changes as soon as a post is queued, not when it
 * runs, and isShowing reports that flag. Actions reach the listener only when one is set.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder.ActionListener;
import so.plotline.insights.ViewFinder.OverlayController;

public class BadgeViewController implements OverlayController {
    /**
     * Public mutable state; show() reads activity, anchorView and config at call time, so changes
     * made before show() take effect.
     */
    public Activity activity;
    public View anchorView;
    public ElementConfig config;
    public BadgeDrawable badgeDrawable;
    public ActionListener listener;
    public boolean attached = false;

    public BadgeViewController(Activity activity, View anchorView, ElementConfig config, ActionListener listener) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        this.anchorView = anchorView;
    }

    @Override
    public void show() {
        if (anchorView == null) {
            return;
        }

        // Wrapping the activity applies the library's plotline_modal style as the drawable's theme
        // instead of the activity's own theme.
        badgeDrawable = BadgeDrawable.create(new ContextThemeWrapper(activity, R.style.plotline_modal));
        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        // Offsets are given in dp and converted to pixels; the int cast drops any fraction toward
        // zero.
        badgeDrawable.setHorizontalOffset((int)DimensionUtils.dpToPx(config.style.horizontalOffset));
        badgeDrawable.setVerticalOffset((int)DimensionUtils.dpToPx(config.style.verticalOffset));

        if (StringUtils.isNotEmpty(config.style.colors.backgroundColor)) {
            badgeDrawable.setBackgroundColor(Color.parseColor(config.style.colors.backgroundColor));
        }

        // An empty string leaves the badge without a number. Any other text is parsed as an
        // integer; text that is not one throws NumberFormatException out of show() before anything
        // is attached.
        if (!config.style.badgeNumber.equals("")) {
            Integer badgeNumber = Integer.valueOf(config.style.badgeNumber);
            if (badgeNumber != null) {
                badgeDrawable.setNumber(badgeNumber);
            }
        }

        if (StringUtils.isNotEmpty(config.style.colors.textColor)) {
            badgeDrawable.setBadgeTextColor(Color.parseColor(config.style.colors.textColor));
        }

        // With visibility 0 the listener is told about the element using only its id, with both
        // end flags false, before the badge is queued for attach.
        if (config.visibility == 0) {
            onAction(config.id, null, null, null, null, false, false);
        }

        try {
            // The try covers only queueing the post. The attach itself runs later on the anchor's
            // thread, outside this handler.
            anchorView.post(() -> BadgeUtils.attachBadgeDrawable(badgeDrawable, anchorView));
            attached = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        if (anchorView == null) {
            return;
        }

        try {
            // Detaches the same drawable instance that show() attached. Like show(), the flag
            // flips before the posted detach has run.
            anchorView.post(() -> BadgeUtils.detachBadgeDrawable(badgeDrawable, anchorView));
            attached = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isShowing() {
        return attached;
    }

    @Override
    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
        if (this.listener != null) {
            this.listener.onAction(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
        }
    }
}
