/*
 * Links the native engine with the Android activity. The native methods live in the library loaded
 * by the static block, and the static helpers are called from native code to reach the Game
 * instance held in app. Every helper dereferences app, so Game.onCreate must set it before native
 * code calls back. Sound ids from 1000 up go to looping clips, and lower ids go to the SoundPool,
 * matching the numbering in Game.preloadSounds.
 */
package org.prideNo;

/** 
 * Static methods of the game engine which are defined in the native lib
 */
public class GameJNI {

	//=== Lifecycle ===
	public static native void initGame(String data_folder, String save_folder, int width, int height, int orientation);
	public static native void destroyGame();
	public static native void restoreGameTextures();
	public static native void drawGame();
	public static native void touchEvent(int type, int pid, int x, int y);
	public static native void keyEvent(int type, int code);
	public static native void accelEvent(float pitch, float roll, float yaw);
	public static native void pauseGame();
	public static native void resumeGame();
	public static native void setOrientationGame(int x, int y, int width, int height);
	//=== Multiplayer ===
	public static native void setMultiplayerRemoteTeam(int team);
	public static native void setMultiplayerFullScene(byte[] data);
	public static native void setMultiplayerMoveEvent(byte[] data);
	public static native void setMultiplayerSyncEvent();
	public static native void setMultiplayerMode(int mode);

	public static void exit_app(final int code) {
		app.exitApp(code);
	}
	public static void launch_buy() {
		app.launchBuy();
	}

	public static int get_language() { // 0: ENG, 1: ITA
		return app._language;
	}

	public static void open_url(final String url) {
		app.openUrl(url);
	}

	/**
	 * The music calls do nothing; music is played as a clip through sound_play.
	 */
	public static void music_play(final String fname) {
	}
	public static void music_stop() {
	}
	public static void music_volume(float v) {
	}

	public static int sound_load(String fname) {
		return app.getSoundId(fname);
	}
	/**
	 * Plays at volume 0.9 on both channels with priority 0, passing loop as the SoundPool loop
	 * count. The returned stream id is recorded so that stop and volume calls can find it.
	 */
	public static void sound_play(int sid, int loop) {
		if (sid>=1000) {
			app.playAudioClip(sid, loop);
		} else if (app._sounds!=null) {
			int stream_id = app._sounds.play(sid, 0.9f, 0.9f, 0, loop, 1.0f);
			app.setSoundStream(sid, stream_id);
		}
	}
	/**
	 * Marks the stream as -1 after stopping it, so a second stop does nothing.
	 */
	public static void sound_stop(int sid) {
		if (sid>=1000) {
			app.stopAudioClip(sid);
		} else if (app._sounds!=null) {
			int stream_id = app.getSoundStream(sid);
			if (stream_id!=-1) {
				app._sounds.stop(stream_id);
				app.setSoundStream(sid, -1);
			}
		}
	}
	public static void sound_stopall() {
		app.stopAllSounds();
	}
	/**
	 * Unloading only stops playback; the loaded sample and its map entry remain.
	 */
	public static void sound_unload(int sid) {
		sound_stop(sid);
	}
	public static void sound_unloadall() {
		sound_stopall();
	}
	public static void sound_volume(int sid, float v) {
		if (sid>=1000) {
			// Clip volume is scaled to 0 to 100, so v = 0.5 becomes 50.
			app.setAudioClipVolume(sid, (int)(v*100));
		} else if (app._sounds!=null) {
			app._sounds.setVolume(app.getSoundStream(sid), v, v);
		}
	}

	/**
	 * Bluetooth calls are posted to the activity's handler, not run on the native caller's thread.
	 */
	public static void bluetooth_initialize(int team) {
		app.post_initBluetooth(team);
	}
	public static void bluetooth_destroy() {
		app.post_destroyBluetooth();
	}
	public static void bluetooth_send_packet(byte buffer[]) {
		app.post_sendBluetoothPacket(buffer);
	}

	public static void show_banner() {
		app.showBanner();
	}
	public static void hide_banner() {
		app.hideBanner();
	}

	//=====================================================================================
	public static Game app = null;
	//=====================================================================================

	static  {
		// Loaded when the class is initialized, before any native method can be called.
		System.loadLibrary("easysoccer");
	}

}
