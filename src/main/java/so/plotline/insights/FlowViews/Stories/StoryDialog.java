package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.SaveLastViewedTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.VideoTextureView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StoryMediaLoader;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Track;

/**
 * Full-screen story player. A tap on the left third goes back one slide, elsewhere forward; past
 * the last slide the next story plays, past the last story the dialog closes. Each slide shown is
 * saved as last viewed and reported to the API.
 */
public class StoryDialog extends Dialog {
    public List<Story> stories;
    public Story story;
    public int slideIndex;
    public Map<String, Integer> lastViewed;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending auto-advance.
     */
    public Runnable advance = this::next;
    /**
     * Shows the starting slide once the dialog is up, unless jumpTo chose one first.
     */
    public Runnable start = () -> showSlide(slideIndex);

    public StoryDialog(Context context, List<Story> stories, int startStoryIndex, StoryConfig config, Map<String, Integer> lastViewed, StoriesAdapter.DismissCallback onDismiss) {
        // A dialog needs an activity context.
        super(activityOf(context), R.style.plotline_dialog_fullscreen);
        // A copy, because the strip re-sorts its list in place while the player is open.
        this.stories = new ArrayList<>(stories);
        // At this moment the caller's list and the copy hold the same order.
        this.story = stories.get(startStoryIndex);
        this.lastViewed = lastViewed;
        this.slideIndex = resumeIndex(story);
        setContentView(R.layout.plotline_story_fragment_layout);

        findViewById(R.id.iv_close_button).setOnClickListener(v -> dismiss());
        View storyFrame = findViewById(R.id.plotline_fl_story);
        storyFrame.setOnTouchListener((v, event) -> {
            // Returning true claims the down event as well, which is needed for the lift to
            // arrive. Only the lift acts. On a 1080 px wide frame, a lift before x 360 goes back.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() < v.getWidth() / 3f) previous();
                else next();
            }
            return true;
        });
        setOnDismissListener(dialog -> {
            // Pending advance and start are dropped, so no slide is shown after dismissal.
            handler.removeCallbacks(advance);
            handler.removeCallbacks(start);
            onDismiss.onDismiss();
        });
    }

    /**
     * The context may be any context handed to Plotline.showStory; without an activity in it the
     * resumed activity is used.
     */
    public static Context activityOf(Context context) {
        Activity activity = Track.findActivity(context);
        return activity != null ? activity : Track.getActiveActivity(null);
    }

    /**
     * A story resumes after its last viewed slide, or from the start when all were seen.
     */
    public int resumeIndex(Story s) {
        Integer seen = lastViewed.get(s.id);
        // With 5 slides, last seen 2 resumes at 3, while last seen 4 restarts at 0.
        return seen != null && seen + 1 < s.slides.size() ? seen + 1 : 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted rather than called, so jumpTo, if called before it runs, can still cancel it.
        handler.post(start);
    }

    /**
     * Shows slide slideIndex of the current story.
     */
    public void jumpTo(int slideIndex) {
        // Cancels the pending start so it cannot overwrite the chosen slide.
        handler.removeCallbacks(start);
        showSlide(slideIndex);
    }

    public void next() {
        // The position comes from the private copy, so the strip re-sorting its own list does not
        // change the order here.
        int storyIndex = stories.indexOf(story);
        if (slideIndex + 1 < story.slides.size()) {
            showSlide(slideIndex + 1);
        } else if (storyIndex + 1 < stories.size()) {
            story = stories.get(storyIndex + 1);
            // The next story resumes after its last viewed slide, while going back always starts a
            // story at slide 0.
            showSlide(resumeIndex(story));
        } else {
            dismiss();
        }
    }

    public void previous() {
        int storyIndex = stories.indexOf(story);
        if (slideIndex > 0) {
            showSlide(slideIndex - 1);
        } else {
            // Back from a first slide: the previous story from its start, or this one again.
            if (storyIndex > 0) story = stories.get(storyIndex - 1);
            showSlide(0);
        }
    }

    public void showSlide(int index) {
        // Any pending auto-advance from the previous slide is cancelled first.
        handler.removeCallbacks(advance);
        slideIndex = index;
        // Captured so the video callback can tell whether the user has moved on.
        final Story shownStory = story;
        final Slide slide = story.slides.get(index);

        // One bar per slide, full up to and including the one shown
        LinearLayout progressContainer = findViewById(R.id.progress_container);
        progressContainer.removeAllViews();
        for (int i = 0; i < story.slides.size(); i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) DimensionUtils.dpToPx(3), 1);
            params.setMargins(2, 0, 2, 0);
            bar.setLayoutParams(params);
            bar.setProgress(i <= index ? 100 : 0);
            progressContainer.addView(bar);
        }
        ((TextView) findViewById(R.id.tv_story_title)).setText(story.title);

        ImageView image = findViewById(R.id.story_image);
        FrameLayout media = findViewById(R.id.media_container);
        View loader = findViewById(R.id.story_loader);
        media.removeAllViews();
        // videoUrl must not be null. An empty one means an image slide.
        if (!slide.videoUrl.isEmpty()) {
            image.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            TaskRunner.execute(new StoryMediaLoader.VideoCacheTask(getContext(), slide.videoUrl, new VideoCallback() {
                @Override
                public void onVideoReady(String localPath, int height, int width) {
                    // The user may have moved on while the video downloaded.
                    if (story != shownStory || slideIndex != index || !isShowing()) return;
                    loader.setVisibility(View.GONE);
                    VideoTextureView video = new VideoTextureView(getContext(), null, true, false, null);
                    video.setWidthVideo(width);
                    video.setHeightVideo(height);
                    video.setVideoURI(Uri.fromFile(new File(localPath)));
                    // A video slide lasts as long as its video.
                    video.setOnInfoListener((player, what, extra) -> {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // The timer starts at the first rendered frame and runs for the
                            // video's duration, so download time is not counted.
                            handler.postDelayed(advance, player.getDuration());
                        }
                        return false;
                    });
                    media.addView(video, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                }

                @Override
                public void onError(Exception e) {
                    DebugHelper.log("Story video not shown: " + e.getMessage());
                    // On failure nothing schedules an advance, and only a tap moves on.
                    if (story == shownStory && slideIndex == index) loader.setVisibility(View.GONE);
                }
            }));
        } else {
            loader.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(slide.imageUrl).into(image);
            // Image slides advance after duration ms, whether or not the image has loaded.
            handler.postDelayed(advance, slide.duration);
        }

        Integer seen = lastViewed.get(story.id);
        // Memory keeps only the furthest slide seen, so going back does not lower it.
        if (seen == null || index > seen) lastViewed.put(story.id, index);
        // Every show is saved with its own index, even one lower than the furthest kept in memory.
        TaskRunner.execute(new SaveLastViewedTask(story.id, index));
        // The last flag is true only on the story's final slide.
        ApiRequests.sendStoryAction(story.id, slide.id, "show", "", index == story.slides.size() - 1);
    }
}
