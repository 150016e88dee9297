/*
 * Supplies a horizontal strip of story thumbnails and opens the story viewer when one is tapped.
 * Construction starts sortStories, which runs LastViewedTask in the background to get each story's
 * last viewed slide index by id. The result replaces positions and reorders the story list into
 * pinned, unseen and seen groups before every item is rebound. onCreateViewHolder sizes views from
 * the StoryConfig for either the rectangular or the round layout, and onBindViewHolder uses
 * positions to pick the seen or unseen border. showWidgetStories opens a StoryDialog for a named
 * widget and story, waiting for widget data when none has loaded yet.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.LastViewedTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Tasks.WidgetDataLoader;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {

    /**
     * The same list object held by StoriesData; sortStories reorders it in place.
     */
    public List<Story> stories;
    public StoryConfig style;
    /**
     * Maps story id to the index of the last viewed slide. It is empty until the first sort
     * completes, so until then every story with slides shows the unseen border.
     */
    public Map<String, Integer> positions = new HashMap<>();

    public StoriesAdapter(StoriesData storiesData) {
        stories = storiesData.stories;
        style = storiesData.style;
        sortStories();
    }

    /**
     * The card view and background image are looked up only for the rectangular type and stay null
     * otherwise, so they are touched only when the type is rectangular.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView border;
        public MaterialTextView title;
        public ImageView favouriteIcon;
        public ShapeableImageView backgroundImage;
        public CardView cardView;

        public StoryViewHolder(View itemView, StoryConfig style) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.story_thumbnail);
            border = itemView.findViewById(R.id.story_border);
            title = itemView.findViewById(R.id.story_title);
            favouriteIcon = itemView.findViewById(R.id.favourite_icon);

            if (style.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundImage = itemView.findViewById(R.id.background_image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        StoryViewHolder vh;
        if (style.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            vh = new StoryViewHolder(v, style);
            // For rectangular items the title gets the same width as the background card.
            vh.backgroundImage.getLayoutParams().height = (int) DimensionUtils.dpToPx(style.rectHeight);
            vh.backgroundImage.getLayoutParams().width = (int) DimensionUtils.dpToPx(style.rectWidth);
            vh.title.getLayoutParams().width = (int) DimensionUtils.dpToPx(style.rectWidth);
            vh.cardView.setRadius((int) DimensionUtils.dpToPx(style.rectCornerRadius));
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            vh = new StoryViewHolder(v, style);
            // For round items the title is 4 dp wider than the border ring, with the 4 added
            // before the dp-to-pixel conversion.
            vh.title.getLayoutParams().width = (int) DimensionUtils.dpToPx(style.borderSize + 4);
        }

        int spacing = (int) DimensionUtils.dpToPx(style.itemSpacing);
        // Half the spacing goes on each side, which leaves a full itemSpacing between neighbours.
        // For example, 12 dp becomes 6 dp left and 6 dp right, and the outer edges of the first
        // and last items get only the half.
        vh.itemView.setPadding(spacing / 2, 0, spacing / 2, 0);

        vh.thumbnail.getLayoutParams().width = (int) DimensionUtils.dpToPx(style.thumbnailSize);
        vh.thumbnail.getLayoutParams().height = (int) DimensionUtils.dpToPx(style.thumbnailSize);

        vh.border.getLayoutParams().width = (int) DimensionUtils.dpToPx(style.borderSize);
        vh.border.getLayoutParams().height = (int) DimensionUtils.dpToPx(style.borderSize);

        return vh;
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public void onBindViewHolder(StoryViewHolder holder, int position) {
        Story story = stories.get(position);
        List<Slide> slides = story.slides;

        // Index of the last viewed slide, or -1 when the story id has no entry.
        int seenUntil = (positions.containsKey(story.id)) ? positions.get(story.id) : -1;

        // The border is unseen while any slide lies past the last viewed one. With 4 slides and
        // last index 2, 3 > 2 gives unseen, while index 3 gives seen. A story with no slides shows
        // seen, because -1 > -1 is false.
        Glide.with(holder.border.getContext())
                .load(slides.size() - 1 > seenUntil ? style.unseenBorderUrl : style.seenBorderUrl)
                .into(holder.border);
        Glide.with(holder.thumbnail.getContext())
                .load(story.thumbnailUrl)
                .transform(new CircleCrop())
                .into(holder.thumbnail);

        // A fresh ViewConfig is used only to centre the title text.
        ViewConfig viewConfig = new ViewConfig();
        viewConfig.gravity = "CENTER";
        FlowViewBuilder.styleTextView(holder.title.getContext(), viewConfig, style.titleStyle, holder.title, story.title, true);

        boolean isRect = style.thumbnailType.equals("THUMBNAIL_TYPE_RECT");

        if (isRect) {
            Glide.with(holder.backgroundImage.getContext())
                    .load(story.backgroundUrl)
                    .transform(new CenterCrop())
                    .into(holder.backgroundImage);
        }
        if (story.pinned) {
            holder.favouriteIcon.setVisibility(View.VISIBLE);
            Glide.with(holder.favouriteIcon.getContext())
                    .load(style.favouriteIconUrl)
                    .into(holder.favouriteIcon);

            int size = (int) DimensionUtils.dpToPx(style.favouriteIconSize);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.BOTTOM | Gravity.END;

            if (isRect) {
                // These margins are raw pixels, not converted from dp, and apply only to
                // rectangular cards; on round items the new params leave zero margins.
                params.rightMargin = 12;
                params.bottomMargin = 16;
            }

            holder.favouriteIcon.setLayoutParams(params);
        } else {
            // Hidden explicitly because a recycled holder may still show the icon from an earlier
            // pinned story.
            holder.favouriteIcon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            Activity a = Track.findActivity(v.getContext());
            // StoryDialog opens only from a FragmentActivity; any other context just logs. The
            // dialog receives the current list, the tapped position, the positions map and
            // sortStories as its callback.
            if (a instanceof FragmentActivity) {
                StoryDialog dialog = new StoryDialog(a, stories, position, style, positions, this::sortStories);
                dialog.show();
            } else
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
        });
    }

    /**
     * Each call starts a new background lookup, and the list changes only when that lookup's
     * callback runs.
     */
    public void sortStories() {
        TaskRunner.execute(
                new LastViewedTask(stories, lastViewedSlides -> {
                    positions = lastViewedSlides;
                    // Pinned stories first, then those with unseen slides, then fully seen ones
                    List<Story> pins = new ArrayList<>();
                    List<Story> unseens = new ArrayList<>();
                    List<Story> seens = new ArrayList<>();
                    for (Story story : stories) {
                        int lastViewedSlide = lastViewedSlides.containsKey(story.id) ? lastViewedSlides.get(story.id) : -1;
                        // Pinned takes priority over seen state, and within each group stories
                        // keep their previous relative order.
                        if (story.pinned) pins.add(story);
                        else if (story.slides.size() - 1 > lastViewedSlide) unseens.add(story);
                        else seens.add(story);
                    }
                    // Clearing and refilling keeps the same list object, so the StoriesData
                    // holding it sees the new order too.
                    stories.clear();
                    stories.addAll(pins);
                    stories.addAll(unseens);
                    stories.addAll(seens);
                    notifyDataSetChanged();
                }));
    }

    @FunctionalInterface
    public interface DismissCallback {
        void onDismiss();
    }

    public static void showStoryDialog(Context context, String widgetName, String storyName, List<WidgetData> widgetsData) {
        TaskRunner.execute(
                new WidgetDataLoader(widgetName, storyName, widgetsData, (storyList, config, clickedIndex, startPosition) -> {
                    // Nothing is shown when the loader returns a null story list or config.
                    if (storyList != null && config != null) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Posted to the main looper so the dialog is built and shown on the UI
                        // thread, whatever thread the loader calls back on.
                        handler.post(() -> {
                            // Opens with no stored seen positions and a no-op callback, starting
                            // at the clicked index; jumpTo runs only after show to move to
                            // startPosition.
                            StoryDialog dialog = new StoryDialog(context, storyList, clickedIndex, config, new HashMap<>(), () -> {
                            });
                            dialog.show();
                            dialog.jumpTo(startPosition);
                        });
                    }
                })
        );
    }

    public static void showWidgetStories(Context context, String widgetName, String storyName) {
        // Widget data that has already loaded is used at once. Otherwise the request is parked in
        // the widgets-data listener and runs when the data arrives.
        if (!Plotline.getInstance().getWidgetsData().isEmpty())
            showStoryDialog(context, widgetName, storyName, Plotline.getInstance().getWidgetsData());
        else
            Plotline.getInstance().setWidgetsDataListener(widgetsData -> showStoryDialog(context, widgetName, storyName, widgetsData));
    }

}
