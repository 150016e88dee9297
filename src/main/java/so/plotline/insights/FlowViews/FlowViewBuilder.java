package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.Stories.VideoWatchListener;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.AnchorConfig;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.GridConfig;
import so.plotline.insights.Models.StudyConfig;
import so.plotline.insights.Models.VideoConfig;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.ViewFinder.ActionListener;

/**
 * Builds native Android views from a parsed {@link ViewConfig} tree.
 *
 * <p>Most methods are static and side-effect free except where they attach click
 * handlers to newly-created views.</p>
 */
public class FlowViewBuilder {
    /**
     * Builds the root view for an element, using the modal theme overlay.
     *
     * @param context current activity context
     * @param node node to render at the root
     * @param callback callback used by nested controls
     * @return built root view, or {@code null} if a required child/resource failed
     */
    public static View buildRootView(Context context, ElementConfig node, ActionListener callback) {
        Context themeContext = new ContextThemeWrapper(context, R.style.plotline_modal);
        return buildView(themeContext, node.viewConfig, node, callback, false);
    }

    /**
     * Clamps a requested width to the current screen width.
     *
     * @param context current activity context used to read display metrics
     * @param value requested width
     * @return requested width, or the current screen width when it is wider
     */
    public static Float limitToScreenWidth(Context context, Float value) {
        Float screenWidth = DimensionUtils.screenWidth(context);
        // A value of -1 for match parent is below any screen width and passes through unchanged.
        return (value > screenWidth) ? screenWidth : value;
    }

    /**
     * Collects image and video URLs referenced by a view subtree.
     *
     * @param viewConfig root of the subtree to inspect
     * @return URLs of images and video resources in the subtree
     */
    public static List<String> collectMediaUrls(ViewConfig viewConfig) {
        List<String> urls = new ArrayList<>();
        // Image URLs are added without an empty check, unlike the optional video URLs below.
        if (viewConfig.type.equals("IMAGE") || viewConfig.type.equals("SHAPEABLEIMAGE")) {
            urls.add(viewConfig.content);
        }
        if (viewConfig.type.equals("VIDEO")) {
            VideoConfig video = viewConfig.video;
            if (video != null) {
                if (video.sourceUrl != null && !video.sourceUrl.isEmpty()) {
                    urls.add(video.sourceUrl);
                }
                if (video.thumbnailUrl != null && !video.thumbnailUrl.isEmpty()) {
                    urls.add(video.thumbnailUrl);
                }
                if (video.previewUrl != null && !video.previewUrl.isEmpty()) {
                    urls.add(video.previewUrl);
                }
                if (video.fallbackUrl != null && !video.fallbackUrl.isEmpty()) {
                    urls.add(video.fallbackUrl);
                }
                if (!video.primaryIconUrl.isEmpty()) {
                    urls.add(video.primaryIconUrl);
                }
                if (!video.secondaryIconUrl.isEmpty()) {
                    urls.add(video.secondaryIconUrl);
                }
            }
        }
        for (ViewConfig childConfig : viewConfig.children) {
            urls.addAll(collectMediaUrls(childConfig));
        }
        return urls;
    }

    /**
     * Collects the video view configs of a subtree that have video settings and content.
     *
     * @param viewConfig root of the subtree to inspect
     * @return video view configs found in the subtree
     */
    public static List<ViewConfig> collectVideoConfigs(ViewConfig viewConfig) {
        List<ViewConfig> videos = new ArrayList<>();
        // Only video nodes with both video settings and content are collected; nested videos are
        // included through recursion.
        if (viewConfig.type.equals("VIDEO") && viewConfig.video != null && viewConfig.content != null) {
            videos.add(viewConfig);
        }
        for (ViewConfig childConfig : viewConfig.children) {
            videos.addAll(collectVideoConfigs(childConfig));
        }
        return videos;
    }

    /**
     * Clamps a requested height to the current screen height.
     *
     * <p>This is the height companion to {@link #limitToScreenWidth(Context, Float)}.</p>
     *
     * @param context current activity context used to read display metrics
     * @param value requested height
     * @return requested height, or the current screen height when it is taller
     */
    public static Float limitToScreenHeight(Context context, Float value) {
        Float screenHeight = DimensionUtils.screenHeight(context);
        return (value > screenHeight) ? screenHeight : value;
    }

    /**
     * Converts an Android layout-gravity name into a framework gravity constant.
     *
     * @param name enum-like gravity name from the flow proto
     * @return matching {@link Gravity} constant, or unspecified when unknown
     */
    public static int gravityFromName(String name) {
        // Unknown names give NO_GRAVITY so the parent's default placement applies; a null name
        // throws from the switch.
        switch(name) {
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "CENTER":
                return Gravity.CENTER;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM":
                return Gravity.BOTTOM;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Builds a view for an anchor that carries its own view config and has no parent.
     *
     * @param context current activity context
     * @param anchorConfig selected anchor
     * @return built view, or {@code null} when this anchor cannot be rendered this way
     */
    public static View buildFallbackView(Context context, AnchorConfig anchorConfig) {
        ViewConfig viewConfig = anchorConfig.viewConfig;
        // Only top-level anchors, those with no parent id, that carry their own view config get a
        // fallback view; a blank element config and no listener are used, so taps report nowhere.
        if (viewConfig != null && anchorConfig.parentId == null) {
            return buildView(context, viewConfig, new ElementConfig(), null, false);
        }
        return null;
    }

    /**
     * Collects custom-font download models referenced by a view subtree.
     *
     * @param viewConfig root of the subtree to inspect
     * @return font-style models that have downloadable font URLs
     */
    public static List<FontStyle> collectFontStyles(ViewConfig viewConfig) {
        List<FontStyle> toDownload = new ArrayList<>();
        StudyConfig studyConfig = viewConfig.style;
        // A node without a style stops the walk, and its children are not searched for fonts.
        if (studyConfig == null) return toDownload;
        FontStyle model = new FontStyle(studyConfig);
        if (model.hasFontUrl()) {
            toDownload.add(model);
        }
        for (ViewConfig childConfig : viewConfig.children) {
            toDownload.addAll(collectFontStyles(childConfig));
        }
        return toDownload;
    }

    /**
     * Thin public entry point for building one view subtree.
     *
     * @param parentContext context used for style resources and created views
     * @param viewConfig subtree root to build
     * @param node root element whose action/config context is used
     * @param callback callback for action clicks
     * @param isAddViewMode whether the view will be placed inside a FrameLayout
     * @return built view, or {@code null} when construction fails
     */
    public static View buildView(Context parentContext, ViewConfig viewConfig, ElementConfig node, ActionListener callback, boolean isAddViewMode) {
        return buildTypedView(parentContext, viewConfig, node, callback, isAddViewMode, true);
    }

    /**
     * Internal recursive builder for one proto view node.
     *
     * @param parentContext context used for style resources and created views
     * @param viewConfig subtree root to build
     * @param node root element whose action/config context is used
     * @param callback callback for action clicks
     * @param isAddViewMode whether the view will be placed inside a FrameLayout
     * @param endAllFlows flag forwarded to the action listener on clicks
     * @return built view, or {@code null} when construction fails
     */
    public static View buildTypedView(Context parentContext, ViewConfig viewConfig, ElementConfig node, ActionListener callback, boolean isAddViewMode, boolean endAllFlows) {
        View view = null;
        StudyConfig studyConfig = viewConfig.style;
        switch (viewConfig.type) {
            case "SHAPEABLEIMAGE": {
                ShapeableImageView imageView = new ShapeableImageView(parentContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                params.gravity = gravityFromName(viewConfig.gravity);
                imageView.setLayoutParams(params);
                applyMargins(imageView, params, viewConfig);
                applySize(imageView, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                if (studyConfig.cornerRadius != null) {
                    imageView.setShapeAppearanceModel(imageView.getShapeAppearanceModel().withCornerSize(DimensionUtils.dpToPx(studyConfig.cornerRadius)));
                }
                if (StringUtils.isValidColor(studyConfig.backgroundColor)) {
                    imageView.setBackgroundColor(Color.parseColor(studyConfig.backgroundColor));
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // With a zero dimension the image keeps its aspect ratio so the missing side can
                // follow the loaded bitmap.
                if (viewConfig.width == 0 || viewConfig.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }
                view = imageView;
                DimensionUtils.loadImage(viewConfig.content, parentContext, imageView);
                break;
            }
            case "CAROUSEL": {
                ArrayList<View> children = new ArrayList<>();
                int count = viewConfig.children.size();
                for (int i = 0; i < count; i++) {
                    View child = buildTypedView(parentContext, viewConfig.children.get(i), node, callback, false, endAllFlows);
                    // One child that fails to build makes the whole carousel fail rather than
                    // showing a partial set.
                    if (child == null) return null;
                    children.add(child);
                }
                view = new CarouselView(parentContext, viewConfig, children);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                view.setLayoutParams(params);
                applyMargins(view, params, viewConfig);
                applySize(view, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                break;
            }
            case "CONTAINER": {
                final MaterialCardView outerView = new MaterialCardView(parentContext);
                final LinearLayout linearLayout = new LinearLayout(parentContext);
                LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A container that will be placed in a FrameLayout needs FrameLayout params;
                // everywhere else it sits in a LinearLayout and gets weighted params. Only the
                // LinearLayout form receives margins in applyLayoutMargins.
                ViewGroup.LayoutParams outerParams = (!isAddViewMode) ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight) : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The padding array is ordered top, right, bottom, left, so index 3 is passed as
                // left and index 0 as top; for [8, 4, 8, 16] the layout gets left 16, top 8, right
                // 4, bottom 8 (in dp before conversion).
                linearLayout.setPadding((int) DimensionUtils.dpToPx(viewConfig.padding[3]), (int) DimensionUtils.dpToPx(viewConfig.padding[0]), (int) DimensionUtils.dpToPx(viewConfig.padding[1]), (int) DimensionUtils.dpToPx(viewConfig.padding[2]));
                linearLayout.setLayoutParams(innerParams);
                linearLayout.setOrientation(orientationFromName(viewConfig.orientation));
                linearLayout.setGravity(gravityFromName(viewConfig.gravity));
                for (ViewConfig childConfig : viewConfig.children) {
                    View childView = buildTypedView(parentContext, childConfig, node, callback, false, endAllFlows);
                    // Any failing child aborts the entire container, and that null propagates up
                    // to the root.
                    if (childView == null) return null;
                    if (viewConfig.distribution.equals(ViewConfig.DISTRIBUTION_EQUAL)) {
                        LinearLayout.LayoutParams equalParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        // With equal distribution each child gets zero width and weight 1, so the
                        // row's width is split evenly; this replaces any params the child built
                        // for itself, so the child's margins are reapplied here.
                        equalParams.setMargins((int) DimensionUtils.dpToPx(childConfig.margins[3]), (int) DimensionUtils.dpToPx(childConfig.margins[0]), (int) DimensionUtils.dpToPx(childConfig.margins[1]), (int) DimensionUtils.dpToPx(childConfig.margins[2]));
                        childView.setLayoutParams(equalParams);
                    }
                    linearLayout.addView(childView);
                }
                applySize(linearLayout, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                // Width -1 means match parent; it is set on the outer card's params here because
                // applySize above only touched the inner layout.
                if (viewConfig.width == -1.0f) outerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (viewConfig.height == -1.0f) outerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (StringUtils.isValidColor(studyConfig.backgroundColor)) {
                    linearLayout.setBackgroundColor(Color.parseColor(studyConfig.backgroundColor));
                }
                outerView.setLayoutParams(outerParams);
                outerView.setCardBackgroundColor(parentContext.getResources().getColor(android.R.color.transparent));
                applyLayoutMargins(outerView, outerParams, viewConfig);
                outerView.addView(linearLayout);
                if (studyConfig.cornerRadius != null) {
                    outerView.setRadius(DimensionUtils.dpToPx(studyConfig.cornerRadius));
                }
                if (studyConfig.strokeWidth != null) {
                    outerView.setStrokeWidth((int) DimensionUtils.dpToPx(studyConfig.strokeWidth));
                }
                if (StringUtils.isValidColor(studyConfig.strokeColor)) {
                    outerView.setStrokeColor(Color.parseColor(studyConfig.strokeColor));
                }
                outerView.setCardElevation(0);
                // The close button is added only on the element's root view, checked by reference
                // equality with the element's own view config, so nested containers never get one.
                if (node != null && node.showCloseButton && node.viewConfig == viewConfig) {
                    ImageView crossIcon = new ImageView(parentContext);
                    crossIcon.setImageResource(R.drawable.plotline_ic_close);
                    if (StringUtils.isValidColor(node.closeButtonColor)) {
                        crossIcon.setImageDrawable(StringUtils.tintDrawable(parentContext, R.drawable.plotline_ic_close, Color.parseColor(node.closeButtonColor)));
                    }
                    crossIcon.setAdjustViewBounds(true);
                    crossIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    MaterialCardView crossIconRounded = new MaterialCardView(parentContext);
                    crossIconRounded.setBackgroundColor(parentContext.getResources().getColor(android.R.color.transparent));
                    // A radius far larger than the view turns the card into a circle.
                    crossIconRounded.setRadius(360);
                    // The tap target is the icon size plus padding on both sides; for a size of 24
                    // and padding of 4 the square is 32 dp across.
                    FrameLayout.LayoutParams crossIconParams = new FrameLayout.LayoutParams((int) DimensionUtils.dpToPx(node.closeButtonSize + (node.closeButtonPadding * 2)), (int) DimensionUtils.dpToPx(node.closeButtonSize + (node.closeButtonPadding * 2)));
                    crossIconRounded.setContentPadding((int) DimensionUtils.dpToPx(node.closeButtonPadding), (int) DimensionUtils.dpToPx(node.closeButtonPadding), (int) DimensionUtils.dpToPx(node.closeButtonPadding), (int) DimensionUtils.dpToPx(node.closeButtonPadding));
                    crossIconParams.gravity = Gravity.END;
                    crossIconRounded.setElevation(0);
                    crossIconRounded.setLayoutParams(crossIconParams);
                    crossIconRounded.addView(crossIcon);
                    crossIconRounded.setOnClickListener(v -> {
                        if (callback != null)
                            callback.onAction(node.id, null, null, null, null, true, true);
                    });
                    outerView.addView(crossIconRounded);
                }
                // Tapping the whole card fires an action only for widget elements whose action
                // carries both an id and a type.
                if (node.type.equals("WIDGET")) {
                    if (!viewConfig.action.id.isEmpty() && !viewConfig.action.type.isEmpty()) {
                        outerView.setOnClickListener(v -> {
                            if (callback != null)
                                callback.onAction(node.id, viewConfig.action.id, viewConfig.action.type, viewConfig.action.value, viewConfig.action.platform, false, false);
                        });
                    }
                }
                view = outerView;
                break;
            }
            case "IMAGE": {
                ImageView imageView = new ImageView(parentContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                params.gravity = gravityFromName(viewConfig.gravity);
                imageView.setLayoutParams(params);
                applyMargins(imageView, params, viewConfig);
                applySize(imageView, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                view = imageView;
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // A zero width or height lets the image size itself from its aspect ratio.
                if (viewConfig.width == 0 || viewConfig.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }
                if (StringUtils.isValidColor(studyConfig.backgroundColor)) {
                    imageView.setBackgroundColor(Color.parseColor(studyConfig.backgroundColor));
                }
                DimensionUtils.loadImage(viewConfig.content, parentContext, imageView);
                view.setOnClickListener(v -> {
                    if (callback != null)
                        callback.onAction(node.id, viewConfig.action.id, viewConfig.action.type, viewConfig.action.value, viewConfig.action.platform, endAllFlows, false);
                });
                break;
            }
            case "BUTTON": {
                final MaterialTextView textView = new MaterialTextView(parentContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                textView.setLayoutParams(params);
                applySize(textView, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                String content = resolveTextTemplate(viewConfig.content, node);
                // A template that cannot be filled suppresses the button entirely instead of
                // showing raw tokens.
                if (content == null) return null;
                // Animated buttons are styled by the animation helper in place of the regular text
                // styling.
                if (studyConfig.animated) {
                    PlotlineUtils.animateStyle(parentContext, viewConfig, studyConfig, textView, content);
                } else {
                    styleTextView(parentContext, viewConfig, studyConfig, textView, content, false);
                }
                applyMargins(textView, params, viewConfig);
                params.gravity = gravityFromName(viewConfig.gravity);
                // Without an action, a tap still notifies the listener, passing null flow, step,
                // screen and action type.
                if (viewConfig.action != null) {
                    textView.setOnClickListener(v -> {
                        if (callback != null)
                            callback.onAction(node.id, viewConfig.action.id, viewConfig.action.type, viewConfig.action.value, viewConfig.action.platform, endAllFlows, false);
                    });
                } else {
                    textView.setOnClickListener(v -> {
                        if (callback != null)
                            callback.onAction(node.id, null, null, null, null, endAllFlows, false);
                    });
                }
                view = textView;
                break;
            }
            case "TEXT": {
                final MaterialTextView textView = new MaterialTextView(parentContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                textView.setLayoutParams(params);
                applySize(textView, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                String content = resolveTextTemplate(viewConfig.content, node);
                if (content == null) return null;
                view = textView;
                styleTextView(parentContext, viewConfig, studyConfig, textView, content, false);
                applyMargins(textView, params, viewConfig);
                break;
            }
            case "HORIZONTALSCROLL": {
                LinearLayout innerView = buildGridLayout(parentContext, node, viewConfig, callback, studyConfig, true);
                if (innerView == null) return null;
                HorizontalScrollView scrollView = new HorizontalScrollView(parentContext);
                scrollView.setHorizontalScrollBarEnabled(false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only top and bottom margins apply to the scroll view; the left and right margins
                // are applied by the grid builder on the first and last columns.
                params.setMargins(0, (int) DimensionUtils.dpToPx(viewConfig.margins[0]), 0, (int) DimensionUtils.dpToPx(viewConfig.margins[2]));
                if (viewConfig.width == -1.0f) params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (viewConfig.height == -1.0f)
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                scrollView.setLayoutParams(params);
                scrollView.addView(innerView);
                view = scrollView;
                break;
            }
            case "GRID": {
                LinearLayout innerView = buildGridLayout(parentContext, node, viewConfig, callback, studyConfig, false);
                if (innerView == null) return null;
                final MaterialCardView outerView = new MaterialCardView(parentContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                outerView.setLayoutParams(params);
                outerView.setCardBackgroundColor(parentContext.getResources().getColor(android.R.color.transparent));
                if (viewConfig.width == -1.0f) params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (viewConfig.height == -1.0f)
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                applyLayoutMargins(outerView, params, viewConfig);
                outerView.addView(innerView);
                outerView.setCardElevation(0);
                view = outerView;
                break;
            }
            case "WEBVIEW": {
                WebView webView = new WebFlowView(parentContext, viewConfig, callback);
                webView.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                webView.setLayoutParams(params);
                applySize(webView, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                applyMargins(webView, params, viewConfig);
                params.gravity = gravityFromName(viewConfig.gravity);
                view = webView;
                break;
            }
            case "VIDEO": {
                // Video views are never built on API 23 or lower; returning null makes every
                // enclosing container or grid return null too.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return null;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                params.gravity = gravityFromName(viewConfig.gravity);
                // A disabled video also drops its whole enclosing tree, since a null here
                // propagates upward.
                if (viewConfig.video.disabled) return null;
                View contentView = null;
                if (viewConfig.children.size() > 0) {
                    // The overlay child is built in add-view mode so it receives FrameLayout
                    // params, which the cast on the next line relies on.
                    contentView = buildTypedView(parentContext, viewConfig.children.get(0), node, callback, true, endAllFlows);
                    if (contentView == null) return null;
                    ((FrameLayout.LayoutParams) contentView.getLayoutParams()).gravity = gravityFromName(viewConfig.children.get(0).gravity);
                }
                VideoContainer videoContainer = new VideoContainer(parentContext, viewConfig, contentView, node, new VideoWatchListener() {
                    @Override
                    public void onVideoWatched(String url) {
                        String flowId = Plotline.getInstance().getFlowStore().flowId;
                        String journeyId = Plotline.getInstance().getFlowStore().journeyId;
                        // The watched event is reported only when a flow id is current and this
                        // element has a non-empty id.
                        if (flowId != null && !flowId.isEmpty()) {
                            if (node.id != null && !node.id.isEmpty()) {
                                ApiRequests.sendFlowStepAction(flowId, node.id, journeyId, "videoWatched", url, Boolean.FALSE, null);
                            }
                        }
                    }
                });
                view = videoContainer;
                videoContainer.setLayoutParams(params);
                applyMargins(videoContainer, params, viewConfig);
                applySize(videoContainer, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                break;
            }
            case "REWARD": {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, viewConfig.weight);
                params.gravity = gravityFromName(viewConfig.gravity);
                FrameLayout frameLayout = ViewPairFrame.create(parentContext, viewConfig, node, callback);
                // The view is assigned before the null check, but a null frame still returns null
                // straight away.
                view = frameLayout;
                if (frameLayout == null) return null;
                frameLayout.setLayoutParams(params);
                applyMargins(frameLayout, params, viewConfig);
                applySize(frameLayout, limitToScreenWidth(parentContext, viewConfig.width), limitToScreenHeight(parentContext, viewConfig.height));
                break;
            }
        }
        return view;
    }

    /**
     * Extracts text tokens from a content template and substitutes them when present.
     *
     * @param content raw content string from the proto
     * @param node element config carrying template variables
     * @return filled content, or {@code null} when substitution should fail fast
     */
    public static String resolveTextTemplate(String content, ElementConfig node) {
        // Content with no tokens is returned unchanged; only content containing tokens goes
        // through template filling, which may return null.
        List<String> tokens = DimensionUtils.extractTokens(content);
        if (tokens.size() > 0) {
            return DimensionUtils.fillTemplate(content, node.templateVars);
        } else return content;
    }

    /**
     * Applies text-style flags and sets the supplied text into a TextView.
     *
     * @param textStyles list of style names from the proto
     * @param textView target text view
     * @param content text content to display
     */
    public static void bindStyledText(List<String> textStyles, TextView textView, String content) {
        textView.setText(applyTextStyles(textStyles, content));
    }

    /**
     * Converts flow text-style names into Android HTML styled text.
     *
     * @param textStyles list of style names from the proto
     * @param content text content to wrap
     * @return styled char sequence ready for a TextView
     */
    public static CharSequence applyTextStyles(List<String> textStyles, String content) {
        StringBuilder tag = new StringBuilder();
        StringBuilder endTag = new StringBuilder();
        // Every tag set is added once per list entry, so two styles such as BOLD and ITALIC
        // produce nested tags twice; the resulting markup still renders the same styles.
        for (int i = 0; i < textStyles.size(); i++) {
            if (textStyles.contains("BOLD")) {
                tag.append("<b>");
                endTag.append("</b>");
            }
            if (textStyles.contains("ITALIC")) {
                tag.append("<i>");
                endTag.append("</i>");
            }
            if (textStyles.contains("UNDERLINE")) {
                tag.append("<u>");
                endTag.append("</u>");
            }
            if (textStyles.contains("STRIKETHROUGH")) {
                tag.append("<s>");
                endTag.append("</s>");
            }
        }
        // The closing tags are appended in the same order as the opening ones, not reversed, so
        // for bold plus italic the output is "<b><i>text</b></i>".
        content = tag + content + endTag;
        return Html.fromHtml(content);
    }

    /**
     * Applies background, typography, alignment, and custom-font styling to a text view.
     *
     * @param context context used for style parsing and font loading
     * @param viewConfig view config carrying gravity details
     * @param studyConfig style config carrying colors, font, and effects
     * @param textView target text view
     * @param content text content to display
     * @param isAnimated whether to hide the text until its custom font has loaded
     */
    public static void styleTextView(Context context, ViewConfig viewConfig, StudyConfig studyConfig, TextView textView, String content, Boolean isAnimated) {
        // A bordered background is drawn only when background color, stroke width, corner radius
        // and stroke color are all present.
        if (StringUtils.isValidColor(studyConfig.backgroundColor) && studyConfig.strokeWidth != null && studyConfig.cornerRadius != null && StringUtils.isValidColor(studyConfig.strokeColor)) {
            textView.setBackground(StringUtils.createBorderDrawable(context, R.drawable.plotline_corner_radius, studyConfig.cornerRadius, Color.parseColor(studyConfig.backgroundColor), studyConfig.strokeWidth, Color.parseColor(studyConfig.strokeColor)));
        }
        // A max line count of zero or less leaves the line count unlimited and does not ellipsize.
        if (studyConfig.maxLines > 0) {
            textView.setMaxLines(studyConfig.maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (studyConfig.textSize != null) {
            textView.setTextSize(Dimension.SP, studyConfig.textSize);
        }
        if (StringUtils.isValidColor(studyConfig.textColor)) {
            textView.setTextColor(Color.parseColor(studyConfig.textColor));
        }
        if (studyConfig.letterSpacing != null) {
            textView.setLetterSpacing(studyConfig.letterSpacing);
        }
        textView.setAllCaps(false);
        textView.setGravity(gravityFromName(viewConfig.gravity));

        bindStyledText(studyConfig.textStyles, textView, content);
        FontStyle model = new FontStyle(studyConfig);
        if (model.hasFontUrl()) {
            // Animated text stays invisible until its custom font has loaded, so it never appears
            // in the default font first; it becomes visible only after a non-null typeface
            // arrives.
            if (isAnimated) {
                textView.setVisibility(View.INVISIBLE);
            }
            FontLoader.load(context, model, typeface -> {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                    textView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Applies width and height values, preserving {@code -1} as match-parent.
     *
     * @param view view whose layout params should be updated
     * @param width width in dp, or {@code -1} for match-parent
     * @param height height in dp, or {@code -1} for match-parent
     */
    public static void applySize(View view, float width, float height) {
        // Positive sizes are converted from dp; zero leaves the params as they are, normally wrap
        // content, and -1 becomes match parent.
        if (width > 0) {
            view.getLayoutParams().width = (int) DimensionUtils.dpToPx(width);
        }
        if (height > 0) {
            view.getLayoutParams().height = (int) DimensionUtils.dpToPx(height);
        }
        if (width == -1) view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (height == -1) view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Applies known margins and padding from a view proto to a view/layout params pair.
     *
     * <p>The source array follows top, right, bottom, left order.</p>
     *
     * @param view view whose padding should be updated
     * @param params linear layout params whose margins should be updated
     * @param viewConfig source view config
     */
    public static void applyMargins(View view, LinearLayout.LayoutParams params, ViewConfig viewConfig) {
        // Margins and padding arrays are ordered top, right, bottom, left while setMargins and
        // setPadding take left, top, right, bottom, hence the index order 3, 0, 1, 2.
        params.setMargins((int) DimensionUtils.dpToPx(viewConfig.margins[3]), (int) DimensionUtils.dpToPx(viewConfig.margins[0]), (int) DimensionUtils.dpToPx(viewConfig.margins[1]), (int) DimensionUtils.dpToPx(viewConfig.margins[2]));
        view.setPadding((int) DimensionUtils.dpToPx(viewConfig.padding[3]), (int) DimensionUtils.dpToPx(viewConfig.padding[0]), (int) DimensionUtils.dpToPx(viewConfig.padding[1]), (int) DimensionUtils.dpToPx(viewConfig.padding[2]));
    }

    /**
     * Applies margins to layout params when they are linear layout params.
     *
     * @param view unused
     * @param params layout params whose concrete type contains margins
     * @param viewConfig source view config
     */
    public static void applyLayoutMargins(View view, ViewGroup.LayoutParams params, ViewConfig viewConfig) {
        // Margins are set only on LinearLayout params; FrameLayout params, used in add-view mode,
        // are left with no margins.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.setMargins((int) DimensionUtils.dpToPx(viewConfig.margins[3]), (int) DimensionUtils.dpToPx(viewConfig.margins[0]), (int) DimensionUtils.dpToPx(viewConfig.margins[1]), (int) DimensionUtils.dpToPx(viewConfig.margins[2]));
        }
    }

    /**
     * Converts the proto orientation name into LinearLayout's orientation constant.
     *
     * @param name orientation name from the proto
     * @return LinearLayout orientation constant
     */
    public static int orientationFromName(String name) {
        // Any name other than HORIZONTAL, including an unknown one, gives a vertical layout.
        switch (name) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            default:
                return LinearLayout.VERTICAL;
        }
    }

    /**
     * Finds a {@link VideoContainer} in the current view tree.
     *
     * @param view view to search; may be {@code null}
     * @return first video container found, or {@code null} when none exists
     */
    public static VideoContainer findVideoContainer(View view) {
        if (view == null) return null;
        // The search is depth-first and returns the first match in child order.
        if (view instanceof VideoContainer) return (VideoContainer) view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                VideoContainer result = findVideoContainer(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Collects template tokens used by text and button content in a view subtree.
     *
     * @param viewConfig root of the subtree to inspect
     * @return tokens found in the subtree
     */
    public static List<String> collectTemplateTokens(ViewConfig viewConfig) {
        List<String> tokens = new ArrayList<>();
        if (viewConfig.type.equals("TEXT") || viewConfig.type.equals("BUTTON")) {
            tokens.addAll(DimensionUtils.extractTokens(viewConfig.content));
        }
        for (ViewConfig childConfig : viewConfig.children) {
            tokens.addAll(collectTemplateTokens(childConfig));
        }
        return tokens;
    }

    /**
     * Builds a LinearLayout containing rows and columns from a grid proto.
     *
     * <p>When {@code isSingleLine} is true, child sizes come from their first child and
     * horizontal edge margins are kept on the first and last columns.</p>
     *
     * @param context context used to create views
     * @param node element config for template/action context
     * @param viewConfig grid view config
     * @param callback callback for action clicks
     * @param studyConfig style applied to the generated wrapper
     * @param isSingleLine whether this grid should preserve first/last column margins
     * @return grid layout, or {@code null} when there are no columns or children, or a child fails to build
     */
    public static LinearLayout buildGridLayout(Context context, ElementConfig node, ViewConfig viewConfig, ActionListener callback, StudyConfig studyConfig, Boolean isSingleLine) {
        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GridConfig gridConfig = viewConfig.grid;
        int cols = gridConfig.columns;
        // Zero or negative columns, or no children, make the grid return null, which drops the
        // enclosing view.
        if (cols > 0 && !viewConfig.children.isEmpty()) {
            int childCount = viewConfig.children.size();
            // Rows are rounded up so a partial last row is kept; 7 children in 3 columns give 3
            // rows, the last holding one child.
            int rowCount = (int) Math.ceil((double) childCount / cols);
            int childIndex = 0;
            for (int i = 0; i < rowCount; i++) {
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int j = 0; j < cols; j++) {
                    // Columns past the last child in the final row are simply left empty.
                    if (childIndex < childCount) {
                        ViewConfig childConfig = viewConfig.children.get(childIndex);
                        childIndex++;
                        View childView = buildView(context, childConfig, node, callback, false);
                        if (childView == null) return null;

                        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

                        if (isSingleLine) {
                            // In single-line mode each cell takes its fixed size from the first
                            // child of its config, so each grid child is expected to have at least
                            // one child.
                            int width = (int) DimensionUtils.dpToPx(childConfig.children.get(0).width);
                            int height = (int) DimensionUtils.dpToPx(childConfig.children.get(0).height);
                            cellParams = new LinearLayout.LayoutParams(width, height);
                        }

                        if (childView instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup) childView;
                            if (group.getChildCount() > 0) {
                                View child = group.getChildAt(0);
                                // The cell's first inner view is stretched to fill the cell, so
                                // the cell size set here governs the visible content.
                                child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        }

                        int rightMargin = (int) DimensionUtils.dpToPx(viewConfig.margins[1]);
                        int leftMargin = (int) DimensionUtils.dpToPx(viewConfig.margins[3]);
                        // Column spacing goes before every column except the first, and there is
                        // never trailing spacing between columns.
                        int spacingBefore = j == 0 ? 0 : (int) DimensionUtils.dpToPx(gridConfig.columnSpacing);
                        // In single-line mode the first column takes the grid's own left margin
                        // and the last column its right margin, so the scrolling strip keeps edge
                        // insets inside the scrolled content.
                        leftMargin = (isSingleLine && j == 0) ? leftMargin : spacingBefore;
                        rightMargin = (isSingleLine && j == cols - 1) ? rightMargin : 0;

                        // Row spacing goes above every row except the first.
                        cellParams.setMargins(leftMargin, i == 0 ? 0 : (int) DimensionUtils.dpToPx(gridConfig.rowSpacing), rightMargin, 0);
                        childView.setLayoutParams(cellParams);
                        rowLayout.addView(childView);
                    }
                }
                innerLayout.addView(rowLayout);
            }
            innerLayout.setPadding((int) DimensionUtils.dpToPx(viewConfig.padding[3]), (int) DimensionUtils.dpToPx(viewConfig.padding[0]), (int) DimensionUtils.dpToPx(viewConfig.padding[1]), (int) DimensionUtils.dpToPx(viewConfig.padding[2]));
            if (StringUtils.isValidColor(studyConfig.backgroundColor)) {
                innerLayout.setBackgroundColor(Color.parseColor(studyConfig.backgroundColor));
            }
            // The grid is sized only after all rows are added; screen clamping caps the requested
            // size at the display.
            applySize(innerLayout, limitToScreenWidth(context, viewConfig.width), limitToScreenHeight(context, viewConfig.height));
            return innerLayout;
        }
        return null;
    }
}
