/*
 * Styles text views and places media into a story layout. applyTextStyle picks a shared style by
 * text type and either applies it or falls back to a plain color. renderMedia shows a Glide
 * thumbnail for a video, measures the video through StoryMediaLoader, and then replaces the
 * thumbnail with the view built by FlowViewBuilder; other media is built and added at once.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.StudyConfig;
import so.plotline.insights.Models.ViewConfig;

public class StoryViewUtils {
    public static void applyTextStyle(TextView view, String text, int color, String textType) {
        StudyConfig style;
        // Only these four exact strings select a style; any other value leaves the view unchanged.
        // A null textType throws, because a switch on a null String throws NullPointerException.
        switch (textType) {
            case "TEXT_TYPE_TITLE":
                style = StringUtils.titleStyle;
                break;
            case "TEXT_TYPE_DESCRIPTION":
                style = StringUtils.descriptionStyle;
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                style = StringUtils.optionTextStyle;
                break;
            case "TEXT_TYPE_BUTTON_TEXt":
                style = StringUtils.buttonTextStyle;
                break;
            default:
                return;
        }
        // The shared style is applied only when it forms a valid FontStyle. Otherwise only the
        // color is set, and the text argument is not applied.
        if (new FontStyle(style).isValid()) {
            FlowViewBuilder.styleTextView(view.getContext(), new ViewConfig(), style, view, text, false);
        } else {
            view.setTextColor(color);
        }
    }

    /**
     * Sizes the layout to the node's dp width and height converted to pixels, paints it black, and
     * loads the video thumbnail into imageView at an override size of 200 by 200.
     */
    public static void loadImageIntoLayout(Context context, LinearLayout viewsLayout, ImageView imageView, final AnchorNode node) {
        ViewGroup.LayoutParams params = viewsLayout.getLayoutParams();
        float width = node.viewConfig.width;
        float height = node.viewConfig.height;
        params.width = (int) DimensionUtils.dpToPx(width);
        params.height = (int) DimensionUtils.dpToPx(height);
        viewsLayout.setBackgroundColor(Color.BLACK);
        viewsLayout.setLayoutParams(params);

        Glide.with(context)
                .load(node.viewConfig.video.thumbnailUrl)
                .override(200, 200)
                .into(imageView);
    }

    public static void renderMedia(final Context context, final LinearLayout viewsLayout, final ImageView imageView, final AnchorNode node) {
        if (node != null && node.viewConfig != null) {
            if (node.viewConfig.type.equals("VIDEO")) {
                loadImageIntoLayout(context, viewsLayout, imageView, node);
                List<ViewConfig> media = new ArrayList<>();
                media.add(node.viewConfig);

                // The callback runs from the task's onPostExecute, after the config's video size
                // fields are filled, so buildFallbackView sees them. The post calls queue the view
                // changes on each view's message queue.
                StoryMediaLoader.loadVideoMetadata(context, media, () -> {
                    View view = FlowViewBuilder.buildFallbackView(context, node);
                    if (view != null) {
                        imageView.post(() -> imageView.setVisibility(View.GONE));
                        viewsLayout.post(() -> viewsLayout.addView(view));
                    }
                });
            } else {
                View view = FlowViewBuilder.buildFallbackView(context, node);
                if (view != null) {
                    viewsLayout.addView(view);
                }
            }
        }
    }
}
