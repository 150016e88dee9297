/*
 * Frame that shows one of two child views built from a view config. The first child is a
 * placeholder until a media asset is loaded; the second is shown afterwards. create() returns null
 * unless the config has at least two children. The constructor builds both children, posts a
 * layout pass, and registers with RewardCallbackRegistry under the asset URL if the asset is not
 * yet loaded. That callback stores the load result on the asset and posts another layout pass,
 * which swaps the shown child.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import so.plotline.insights.Helpers.RewardCallbackRegistry;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.MediaAsset;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.ViewFinder.ActionListener;

public class ViewPairFrame extends FrameLayout {
    public double width, height;
    public MediaAsset asset;
    public View loadedView, placeholderView;
    public ElementConfig config;
    public ActionListener listener;

    public static ViewPairFrame create(Context context, ViewConfig viewConfig, ElementConfig elementConfig, ActionListener listener) {
        if (viewConfig.children.size() < 2) {
            return null;
        }
        return new ViewPairFrame(context, viewConfig, elementConfig, listener);
    }

    public ViewPairFrame(Context context, ViewConfig viewConfig, ElementConfig elementConfig, ActionListener listener) {
        super(context);
        // The asset is the config's own object, so setting loaded on it changes it for every
        // holder of that config.
        asset = viewConfig.asset;
        height = viewConfig.height.floatValue();
        width = viewConfig.width.floatValue();

        config = elementConfig;
        this.listener = listener;

        // Second element is shown once the asset is loaded, the first one until then
        if (viewConfig.children.size() > 1) {
            // The children are built once here and reused on every layout pass.
            loadedView = FlowViewBuilder.buildTypedView(context, viewConfig.children.get(1), config, this.listener, false, false);
            placeholderView = FlowViewBuilder.buildTypedView(context, viewConfig.children.get(0), config, this.listener, false, false);
        }

        updateLayout();
        loadAsset();
    }

    public final void loadAsset() {
        if (asset != null && !asset.loaded) {
            // A load result of false keeps the placeholder shown, and a later true swaps in the
            // loaded view. Registration is skipped when the asset is missing or already loaded.
            RewardCallbackRegistry.getInstance().register(asset.url, this, isLoaded -> {
                asset.loaded = isLoaded;
                updateLayout();
            });
        }
    }
    public final void updateLayout() {
        // Posting to the main looper lets the registry callback call this from any thread.
        // getLayoutParams() is read only when the post runs, so the frame needs layout params by
        // then whenever width or height is positive.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> {
            // With no asset the frame stays empty, even though both children were built.
            if (asset == null) {
                return;
            }
            // Clearing first means a swap never leaves both children in the frame.
            removeAllViews();
            if (width > 0) {
                getLayoutParams().width = PlotlineUtils.toDimensionCode(width);
            }
            // A width or height of 0 or less leaves that dimension of the frame's existing layout
            // params unchanged.
            if (height> 0) {
                getLayoutParams().height = PlotlineUtils.toDimensionCode(height);
            }
            if (asset.loaded) {
                if (loadedView != null) {
                    // The child gets the same converted width and height as the frame.
                    addView(loadedView, new FrameLayout.LayoutParams(PlotlineUtils.toDimensionCode(width), PlotlineUtils.toDimensionCode(height)));
                }
            } else {
                if (placeholderView != null) {
                    addView(placeholderView, new FrameLayout.LayoutParams(PlotlineUtils.toDimensionCode(width), PlotlineUtils.toDimensionCode(height)));
                }
            }
        });
    }
}
