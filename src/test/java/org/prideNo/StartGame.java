package org.prideNo;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs Game under Robolectric, its host, doing the host's part and no more, and prints
 * what the engine stand-in (ShadowGameJNI) received. Not a test: run it with main().
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(StartGame.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// the device decoder's part: media info for every sound
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		System.out.println("Game is up: data folder " + Game.GAME_DATA_FOLDER + ", save folder " + Game.GAME_SAVE_FOLDER);
		FrameLayout layout = controller.get().findViewById(R.id.layout_main);
		for (int i=0; i<layout.getChildCount(); ++i) {
			View v = layout.getChildAt(i);
			System.out.println("layout_main holds " + v.getClass().getSimpleName() + (v.isFocused() ? " (focused)" : ""));
		}
		// the GL thread's part: surface created, changed to a size, a few frames
		GameView view = (GameView)layout.getChildAt(0);
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 480, 800);
		for (int i=0; i<3; ++i) {
			view.onDrawFrame(null);
		}
		// a touch, handed to the engine on the GL thread
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		Thread.sleep(200);
		controller.pause().resume().pause().stop().destroy();
		System.out.println("The engine received:");
		for (String call : ShadowGameJNI.calls) {
			System.out.println("  " + call);
		}
	}
}
