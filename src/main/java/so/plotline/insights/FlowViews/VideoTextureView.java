/*
 * TextureView that plays one video URI through a MediaPlayer once its surface texture exists,
 * sizes itself from the video's aspect ratio or the screen, and reports watch milestones. When the
 * texture becomes available it creates the player, prepares it asynchronously and starts playback
 * once prepared. Mute and unmute, and progress polling for videos long enough, are tied to app
 * pause and resume through weakly held callbacks registered with Plotline's activity callback. The
 * polling Handler reports each 10% milestone at most once to the story listener. Destroying the
 * texture releases the player and the surface and unregisters those callbacks. setVideoURI must be
 * called before the texture becomes available.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import so.plotline.insights.FlowViews.Stories.VideoWatchListener;
import so.plotline.insights.Plotline;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public MediaPlayer mediaPlayer;
    public Surface videoSurface;
    public Uri videoUri;
    /**
     * videoWidth and videoHeight stay at -1 until set, which keeps the aspect-ratio branches of
     * onMeasure off. measuredHeight starts as the screen height.
     */
    public int measuredHeight, screenWidth, videoHeight = -1, videoWidth = -1;
    public Boolean fillHeight = false, fillWidth;
    public MediaPlayer.OnInfoListener infoListener;
    public WeakReference<Runnable> unmuteCallback, muteCallback;
    public WeakReference<Runnable> startTrackingCallback, stopTrackingCallback;
    // Strong references for the weakly held lifecycle callbacks, which would otherwise be collected.
    public final Runnable unmuteRunnable = this::unmute, muteRunnable = this::mute, startTrackingRunnable = this::startProgressTracking, stopTrackingRunnable = this::stopProgressTracking;
    public Handler progressHandler;
    public Runnable progressRunnable;
    public VideoWatchListener storyListener;
    /**
     * videoDuration is in milliseconds. progressStep is the polling delay, duration / 20, so a
     * 60000 ms video is polled every 3000 ms.
     */
    public int videoDuration, progressStep;
    public final int progressSteps = 10; // Milestone interval in percent
    /**
     * Milestones are never cleared, so replaying the video does not report them again.
     */
    public HashSet<Integer> reportedMilestones = new HashSet<>();

    public VideoTextureView(Context context, AttributeSet attrs, Boolean fillWidth, Boolean fillHeight, VideoWatchListener storyListener) {
        super(context, attrs);

        //Use these to have responsive full screen video
        this.fillWidth = fillWidth;
        measuredHeight = DimensionUtils.getScreenHeight();
        screenWidth = DimensionUtils.getScreenWidth();
        this.setPadding(0, 0, 0, 0);
        // Registering this view as its own listener is what makes onSurfaceTextureAvailable start
        // playback.
        this.setSurfaceTextureListener(this);

        this.fillHeight = fillHeight;
        this.storyListener = storyListener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        videoSurface = new Surface(surface);
        try {
            mediaPlayer = new MediaPlayer();
            // With no URI set, or one that cannot be read, the exception is printed and nothing
            // plays. No callbacks are registered in that case.
            mediaPlayer.setDataSource(this.getContext(), videoUri);
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.prepareAsync();

            if (infoListener != null) {
                mediaPlayer.setOnInfoListener(infoListener);
            }

            mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                // Uses the field rather than the lambda parameter that shadows it; both refer to
                // the same player here.
                this.mediaPlayer.start();

                try {
                    videoDuration = this.mediaPlayer.getDuration();
                    // For durations under 20 ms this is 0, so polling would repeat with no delay.
                    progressStep = videoDuration / (progressSteps * 2);

                    // Integer division compares whole seconds: 30500 ms counts as 30, and that
                    // value must be strictly above the configured minimum.
                    if (videoDuration / 1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                        startProgressTracking();

                        // Stop progress tracking when the app is paused
                        stopTrackingCallback = new WeakReference<>(stopTrackingRunnable);
                        // Pause stops polling. Resume calls startProgressTracking again, which
                        // creates a new Handler and runnable.
                        Plotline.getInstance().getActivityCallback().addPauseCallback(stopTrackingCallback);

                        // Restart progress tracking when the app is resumed
                        startTrackingCallback = new WeakReference<>(startTrackingRunnable);
                        Plotline.getInstance().getActivityCallback().addResumeCallback(startTrackingCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

            // Un-mute media player when app is resumed
            unmuteCallback = new WeakReference<>(unmuteRunnable);
            // Mute and unmute are registered for every video, whatever its length.
            Plotline.getInstance().getActivityCallback().addResumeCallback(unmuteCallback);

            // Mute media player when app is paused
            muteCallback = new WeakReference<>(muteRunnable);
            Plotline.getInstance().getActivityCallback().addPauseCallback(muteCallback);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Release happens before the tracking callbacks are removed; the player is cleared, so
        // the polling runnable and the playback calls see no player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
        }

        // The two are created together in onSurfaceTextureAvailable, so they are removed together.
        if (unmuteCallback != null && muteCallback != null) {
            Plotline.getInstance().getActivityCallback().removeResumeCallback(unmuteCallback);
            Plotline.getInstance().getActivityCallback().removePauseCallback(muteCallback);
        }

        if (stopTrackingCallback != null) {
            Plotline.getInstance().getActivityCallback().removePauseCallback(stopTrackingCallback);
        }

        if (startTrackingCallback != null) {
            Plotline.getInstance().getActivityCallback().removeResumeCallback(startTrackingCallback);
        }

        stopProgressTracking();

        // Returning true lets TextureView release the SurfaceTexture itself; nothing renders into
        // it after this.
        return true;
    }

    public static void reportPercentFor(VideoTextureView obj, int percent) {
        obj.reportPercent(percent);
    }

    public final void reportPercent(int percent) {
        // Only values from 1 to 100 are sent, as decimal strings; with no listener the report is
        // dropped.
        if (percent > 0 && percent <= 100 && storyListener != null) {
            storyListener.onVideoProgress(String.valueOf(percent));
        }
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public static int getVideoDuration(VideoTextureView obj) {
        return obj.videoDuration;
    }

    /**
     * Returns the live set, so changes made through it affect which milestones are reported.
     */
    public static HashSet getReportedMilestones(VideoTextureView obj) {
        return obj.reportedMilestones;
    }

    public static int getProgressStep(VideoTextureView obj) {
        return obj.progressStep;
    }

    public static Handler getProgressHandler(VideoTextureView obj) {
        return obj.progressHandler;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    public void play() {
        if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            // Polling stopped while paused; it goes on once playback does.
            if (progressHandler != null) {
                // Removes any pending post first, so play() never leaves two polling chains
                // running on the handler.
                stopProgressTracking();
                progressHandler.post(progressRunnable);
            }
        }
    }

    public void pause() {
        // Pausing does not remove the poll directly; the runnable stops rescheduling once it sees
        // the player is not playing.
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    // Maps a 0..100 level onto a logarithmic volume between 0 and 1
    private void setVolume(int level) {
        final int maxVolumeLevel = 100;
        int remainingLevel = maxVolumeLevel - level;
        // volume = 1 - ln(100 - level) / ln(100). Level 100 gives remaining 0, which is treated as
        // ln = 0, so volume is 1. Level 0 gives 1 - 1 = 0. Level 50 gives about 0.15.
        float volume = (float) (1 - (remainingLevel > 0 ? Math.log(remainingLevel) : 0) / Math.log(maxVolumeLevel));

        if (this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(volume, volume);
        }
    }

    public final void startProgressTracking() {
        // A new Handler binds to the calling thread's looper. Each call replaces both the handler
        // and the runnable.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int currentPosition = mediaPlayer.getCurrentPosition();

                        // Integer percent of elapsed time: 12500 ms of 60000 ms gives 20. A zero
                        // duration throws ArithmeticException, which is caught, so the chain ends
                        // without rescheduling.
                        int currentPercent = (currentPosition * 100) / getVideoDuration(VideoTextureView.this);

                        // Checks milestones 10, 20, … 100.
                        for (int i = progressSteps; i <= 100; i += progressSteps) {
                            // Report video milestone progress if not already
                            if (currentPercent <= i && currentPercent > (i - progressSteps) && !getReportedMilestones(VideoTextureView.this).contains(i)) {
                                reportPercentFor(VideoTextureView.this, i);
                                getReportedMilestones(VideoTextureView.this).add(i);
                            }
                        }

                        // Polling stops by itself once the player is not playing; a resume or
                        // play() restarts it.
                        getProgressHandler(VideoTextureView.this).postDelayed(this,getProgressStep(VideoTextureView.this)); // Check again after 5% of the video duration
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        progressHandler.post(progressRunnable);
    }

    public final void stopProgressTracking() {
        // Cancels only a pending post. A run already in progress may still reschedule itself if
        // the player is playing.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    public void setWidthVideo(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setHeightVideo(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In full-fill mode the height follows the video's aspect ratio at screen width. A
        // 1080×1920 video on a 1080 px screen gives 1920.
        if (fillWidth && videoWidth > 0 && fillHeight) {
            measuredHeight = (videoHeight * screenWidth) / videoWidth;
        }

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // An exact screen-width spec takes the fixed screen size: screen width by measuredHeight.
        if (fillWidth && width == screenWidth) {
            setMeasuredDimension(screenWidth, measuredHeight);
        } else if (videoWidth > 0 && videoHeight > 0) {
            if (width > 0) {
                // The height keeps the video's aspect ratio: width 720 with a 1280×720 video gives
                // 720 * 720 / 1280 = 405.
                int height = width * videoHeight / videoWidth;
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
