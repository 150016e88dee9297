/*
 * Stacks up to three children in a frame, in drawing order: a VideoTextureView sized from the
 * video config, a centre-cropped thumbnail when a thumbnail URL is set, and the overlay view when
 * one is given. The player takes a cached file for the content URL when one exists, otherwise it
 * streams the URL. Its progress callbacks are narrowed to the single call that the caller's
 * listener receives.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import so.plotline.insights.FlowViews.Stories.VideoWatchListener;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.VideoConfig;
import so.plotline.insights.Models.ViewConfig;

/**
 * VIDEO element: the player, its thumbnail until the first frame renders, and the overlay child on
 * top. The video is reported watched at its 100 percent milestone.
 */
public class VideoContainer extends FrameLayout {
    public VideoContainer(Context context, ViewConfig videoNode, View overlay, ElementConfig node, VideoWatchListener listener) {
        super(context);
        VideoConfig video = videoNode.video;
        String url = videoNode.content;
        VideoTextureView videoView = new VideoTextureView(context, null, false, false, new VideoWatchListener() {
            @Override
            public void onVideoWatched(String watchedUrl) {
            }

            @Override
            public void onVideoProgress(String percent) {
                // Only the 100 milestone goes on, reported with this node's content URL, and
                // listener must not be null by the time playback reaches the end.
                if (percent.equals("100")) listener.onVideoWatched(url);
            }
        });
        videoView.setWidthVideo(video.videoWidth);
        videoView.setHeightVideo(video.videoHeight);
        // A copy downloaded ahead by the metadata task is played from disk.
        String path = DimensionUtils.getVideoPath(context, url);
        // Streams the remote URL when no path is known or the file is gone.
        if (path != null && new File(path).exists()) {
            videoView.setVideoURI(Uri.fromFile(new File(path)));
        } else {
            videoView.setVideoURI(Uri.parse(url));
        }
        addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        if (video.thumbnailUrl != null && !video.thumbnailUrl.isEmpty()) {
            ImageView thumbnailView = new ImageView(context);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(thumbnailView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            DimensionUtils.loadImage(video.thumbnailUrl, context, thumbnailView);
            videoView.setOnInfoListener((mediaPlayer, what, extra) -> {
                // The thumbnail covers the player until the first frame is drawn, then is removed
                // from layout.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) thumbnailView.setVisibility(View.GONE);
                return false;
            });
        }

        if (overlay != null) {
            // Added last so it draws above both the video and the thumbnail.
            addView(overlay);
        }
    }
}
