/*
 * Plays an element's audio once or in a loop. When the element has no audio URL, is muted, or has
 * a video anywhere in its view tree, no player is created and play does nothing. play loads,
 * prepares and starts the source on the calling thread. stop resets the player so that a later
 * play can load the source again, and reaching the end of playback calls stop.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.ViewConfig;

public class AudioPlayer {
	public MediaPlayer mediaPlayer;
	public String mediaUrl;
	/**
	 * Guards against loading a second source while one is playing, and against stopping a player
	 * that isn't running.
	 */
	public boolean isPlaying = false;

	public AudioPlayer(Context context, ElementConfig elementConfig) {
		if (elementConfig.audioUrl.isEmpty() || elementConfig.muteAudio || containsVideo(elementConfig.viewConfig)) {
			return;
		}
		this.mediaUrl = DimensionUtils.resolveMediaUrl(context, elementConfig.audioUrl);
		mediaPlayer = new MediaPlayer();

		if(elementConfig.loopAudio) mediaPlayer.setLooping(true);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				AudioPlayer.this.stop();
			}
		});
	}

	public void play() {
		if (mediaUrl==null || mediaUrl.isEmpty()) return;
		if (isPlaying) return;
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(mediaUrl);
			// prepare blocks until the source is ready, which for a remote URL can take a while.
			mediaPlayer.prepare();
			mediaPlayer.start();
			isPlaying = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if(isPlaying) {
			mediaPlayer.stop();
			// reset returns the player to its idle state, which setDataSource needs before the
			// next play.
			mediaPlayer.reset();
			isPlaying = false;
		}
	}

	public final Boolean containsVideo(ViewConfig v) {
		if (v==null) return false;
		if (v.type.equals("VIDEO")) return true;
		else {
			// Searched depth first; a VIDEO type anywhere below the root returns true.
			for (ViewConfig c: v.children) {
				if (containsVideo(c)) return true;
			}
			return false;
		}
	}
}
