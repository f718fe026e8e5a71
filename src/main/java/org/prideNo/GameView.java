package org.prideNo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view: it runs the engine's render loop and hands input and multiplayer events on
 * to the engine, always on the GL thread.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {

	// true once initGame has run; a surface made again after that only restores textures
	private boolean mGameStarted = false;

	public GameView(Context context) {
		super(context);
		setRenderer(this);
		// focusable in touch mode too, so Game's requestFocus gives it the keys
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/* Render loop (GL thread) */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The GL context was lost and made again (after a pause): the engine reloads its textures
		if (mGameStarted) {
			GameJNI.restoreGameTextures();
		}
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (!mGameStarted) {
			int orientation = ((Game)getContext()).isPortrait() ? 1 : 0;
			GameJNI.initGame(Game.GAME_DATA_FOLDER, Game.GAME_SAVE_FOLDER, width, height, orientation);
			mGameStarted = true;
		} else {
			GameJNI.setOrientationGame(0, 0, width, height);
		}
	}
	@Override
	public void onDrawFrame(GL10 gl) {
		GameJNI.drawGame();
	}

	/* Input: 0 down, 1 up, 2 move */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			post_touchEvent(0, event.getPointerId(index), (int)event.getX(index), (int)event.getY(index));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			post_touchEvent(1, event.getPointerId(index), (int)event.getX(index), (int)event.getY(index));
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_CANCEL:
			// every pointer moves, or every pointer is lifted on a cancel
			int type = (action==MotionEvent.ACTION_MOVE) ? 2 : 1;
			for (int i=0; i<event.getPointerCount(); ++i) {
				post_touchEvent(type, event.getPointerId(i), (int)event.getX(i), (int)event.getY(i));
			}
			break;
		}
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		post_keyEvent(0, keyCode);
		// the volume keys still change the music volume; the engine answers every other key
		return isVolumeKey(keyCode) ? super.onKeyDown(keyCode, event) : true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		post_keyEvent(1, keyCode);
		return isVolumeKey(keyCode) ? super.onKeyUp(keyCode, event) : true;
	}
	private static boolean isVolumeKey(int keyCode) {
		return keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN;
	}

	/* Post events to GL thread */
	private void post_touchEvent(final int type, final int pid, final int x, final int y) {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.touchEvent(type, pid, x, y);
			}
		});
	}
	private void post_keyEvent(final int type, final int code) {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.keyEvent(type, code);
			}
		});
	}
	public void post_setMultiplayerMode(final int mode) {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.setMultiplayerMode(mode);
			}
		});
	}
	public void post_setMultiplayerRemoteTeam(final int team) {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.setMultiplayerRemoteTeam(team);
			}
		});
	}
	public void post_setMultiplayerFullScene(final byte[] data) {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.setMultiplayerFullScene(data);
			}
		});
	}
	public void post_setMultiplayerMoveEvent(final byte[] data) {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.setMultiplayerMoveEvent(data);
			}
		});
	}
	public void post_setMultiplayerSyncEvent() {
		queueEvent(new Runnable() {
			public void run() {
				GameJNI.setMultiplayerSyncEvent();
			}
		});
	}
}
