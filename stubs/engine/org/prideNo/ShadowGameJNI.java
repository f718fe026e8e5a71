// Stand-in for the game's native engine library, which is not here: a Robolectric shadow of
// GameJNI's native methods. It computes nothing of a game; it only records each call, its name
// and arguments, as "name(arg, arg)", so a run or a test can see what the Java side handed the
// engine. GameJNI's plain static methods still run for real.
package org.prideNo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameJNI.class)
public class ShadowGameJNI {

	// every call, in order; the GL thread records here too
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		String s = Arrays.deepToString(args);
		calls.add(name + "(" + s.substring(1, s.length()-1) + ")");
	}

	// no System.loadLibrary: there is no native library
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void initGame(String data_folder, String save_folder, int width, int height, int orientation) {
		record("initGame", data_folder, save_folder, width, height, orientation);
	}
	@Implementation
	protected static void destroyGame() {
		record("destroyGame");
	}
	@Implementation
	protected static void restoreGameTextures() {
		record("restoreGameTextures");
	}
	@Implementation
	protected static void drawGame() {
		record("drawGame");
	}
	@Implementation
	protected static void touchEvent(int type, int pid, int x, int y) {
		record("touchEvent", type, pid, x, y);
	}
	@Implementation
	protected static void keyEvent(int type, int code) {
		record("keyEvent", type, code);
	}
	@Implementation
	protected static void accelEvent(float pitch, float roll, float yaw) {
		record("accelEvent", pitch, roll, yaw);
	}
	@Implementation
	protected static void pauseGame() {
		record("pauseGame");
	}
	@Implementation
	protected static void resumeGame() {
		record("resumeGame");
	}
	@Implementation
	protected static void setOrientationGame(int x, int y, int width, int height) {
		record("setOrientationGame", x, y, width, height);
	}
	@Implementation
	protected static void setMultiplayerRemoteTeam(int team) {
		record("setMultiplayerRemoteTeam", team);
	}
	@Implementation
	protected static void setMultiplayerFullScene(byte[] data) {
		record("setMultiplayerFullScene", data);
	}
	@Implementation
	protected static void setMultiplayerMoveEvent(byte[] data) {
		record("setMultiplayerMoveEvent", data);
	}
	@Implementation
	protected static void setMultiplayerSyncEvent() {
		record("setMultiplayerSyncEvent");
	}
	@Implementation
	protected static void setMultiplayerMode(int mode) {
		record("setMultiplayerMode", mode);
	}
}
