package org.prideNo;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A music track or long loop sound, played by its own MediaPlayer from a raw resource.
 */
public class AudioClip {

	private MediaPlayer mPlayer;
	// true while pause() holds a clip that was playing, so resume() starts only that one
	private boolean mPaused = false;

	public AudioClip(Context context, int resId) {
		mPlayer = MediaPlayer.create(context, resId);
	}

	public synchronized void play() {
		start(false);
	}
	public synchronized void loop() {
		start(true);
	}
	private void start(boolean looping) {
		mPlayer.setLooping(looping);
		mPlayer.seekTo(0);
		mPlayer.start();
		mPaused = false;
	}
	// Halts and rewinds; the player stays prepared, so the clip can be played again
	public synchronized void stop() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mPlayer.seekTo(0);
		mPaused = false;
	}
	public synchronized void pause() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			mPaused = true;
		}
	}
	public synchronized void resume() {
		if (mPaused) {
			mPlayer.start();
			mPaused = false;
		}
	}
	// volume from 0 to 100
	public synchronized void setVolume(int volume) {
		float v = volume/100.0f;
		mPlayer.setVolume(v, v);
	}
	public synchronized void release() {
		mPlayer.release();
	}
}
