/*
 * Robolectric tests that drive Game and its helpers the way the native engine and the platform
 * would, then check what reaches the engine through ShadowGameJNI.calls. setUp builds and resumes
 * a Game, picks out its layout and GameView, and empties the call log. The GL thread and Game's
 * handler deliver calls asynchronously, so await pumps the main looper and polls until the
 * expected number of calls has arrived, compares the whole list, then clears it for the next step.
 * Tests poke private fields through ReflectionHelpers (mMusicStream, mBTService, the accept
 * thread's server socket) to get at objects Game does not expose.
 */
package org.prideNo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.VolumeSoundPool.class)
public class GameTest {

	// SoundPool keeps no volume under Robolectric: this remembers the stream last set
	@Implements(SoundPool.class)
	public static class VolumeSoundPool extends ShadowSoundPool {
		/**
		 * Static, so it holds the last stream id set through any SoundPool instance, across tests
		 * too.
		 */
		static int volumeStream;
		@Implementation
		protected void setVolume(int streamID, float left, float right) {
			volumeStream = streamID;
		}
	}

	private ActivityController<Game> controller;
	private Game game;
	private FrameLayout layout;
	private GameView view;

	@Before
	public void setUp() {
		// ShadowMediaPlayer needs media info for every data source before MediaPlayer.create can
		// prepare it; each sound gets a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		layout = game.findViewById(R.id.layout_main);
		view = (GameView)layout.getChildAt(0);
		// Calls made while the activity was being set up are dropped, so each test sees only the
		// calls it causes.
		ShadowGameJNI.calls.clear();
	}

	// Waits for what the GL thread and Game's handler hand the engine
	private void await(String... expected) throws InterruptedException {
		// Up to 400 rounds of 5 ms, about two seconds, ending early once enough calls are logged;
		// running the looper delivers Game's handler messages, while queued GL events run on their
		// own thread.
		for (int i=0; i<400 && ShadowGameJNI.calls.size()<expected.length; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The whole list must match, so a missing, extra or reordered call fails.
		assertEquals(asList(expected), ShadowGameJNI.calls);
		ShadowGameJNI.calls.clear();
	}
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() {
		assertTrue(view.isFocused());
		assertTrue(layout.getChildAt(1) instanceof AdView);
		assertSame(game, GameJNI.app);
		assertEquals(game.getFilesDir() + File.separator, Game.GAME_SAVE_FOLDER);
		assertEquals(game.getApplicationInfo().sourceDir, Game.GAME_DATA_FOLDER);
	}

	@Test
	public void rendering() throws Exception {
		// The first surface creation runs before initGame and restores nothing; only the second
		// one, after the game has started, yields restoreGameTextures. The second size change goes
		// to setOrientationGame instead of a second initGame.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 480, 800);
		view.onSurfaceChanged(null, 800, 480);
		view.onSurfaceCreated(null, null);
		view.onDrawFrame(null);
		await("initGame(" + Game.GAME_DATA_FOLDER + ", " + Game.GAME_SAVE_FOLDER + ", 480, 800, 1)",
				"setOrientationGame(0, 0, 800, 480)", "restoreGameTextures()", "drawGame()");
	}

	// each pointer as id, x, y
	private MotionEvent touch(int action, int... p) {
		// Pointers come in triples, so six ints give two pointers, for example ids 0 and 1.
		int n = p.length/3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i=0; i<n; ++i) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = p[i*3];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p[i*3+1];
			coords[i].y = p[i*3+2];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchAndKeys() throws Exception {
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20)));
		// The pointer index 1 is packed into the action, so GameView reads getActionIndex as 1 and
		// posts pointer id 1 at 30, 40.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41));
		// Index 0 is lifted here, giving touchEvent(1, 0, 11, 21), and the final ACTION_UP then
		// lifts the remaining pointer id 1.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 11, 21, 1, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 31, 41));
		await("touchEvent(0, 0, 10, 20)", "touchEvent(0, 1, 30, 40)", "touchEvent(2, 0, 11, 21)",
				"touchEvent(2, 1, 31, 41)", "touchEvent(1, 0, 11, 21)", "touchEvent(1, 1, 31, 41)");
		// the focused view takes the keys; the volume keys go on
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// A volume key is passed on to View.onKeyDown, which does not consume it, so false comes
		// back; the key is still logged as keyEvent(0, 24).
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		await("keyEvent(0, 4)", "keyEvent(1, 4)", "keyEvent(0, 24)");
		// The back key was consumed by the view and only logged, so the activity keeps running.
		assertFalse(game.isFinishing());
	}

	@Test
	public void tilt() {
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {-5, 0, 0});
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {9, -7, 0});
		// The orientation sensor is expected to add no call: only the two accelerometer readings
		// appear.
		game.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] {1, 1, 1});
		assertEquals(asList("accelEvent(50.0, 100.0, 0.0)", "accelEvent(100.0, 0.0, 0.0)"), ShadowGameJNI.calls);
	}

	private MediaPlayer player(int sid) {
		// Sound ids map to AudioClip objects; the MediaPlayer is read from the clip to check its
		// state directly.
		Map<Integer, AudioClip> clips = ReflectionHelpers.getField(game, "mMusicStream");
		return ReflectionHelpers.getField(clips.get(sid), "mPlayer");
	}

	@Test
	public void lifecycle() {
		SensorManager sm = (SensorManager)game.getSystemService(Context.SENSOR_SERVICE);
		MediaPlayer music = player(GameJNI.sound_load("music.wav"));
		MediaPlayer crowd = player(GameJNI.sound_load("huge_crowd_3.wav"));
		GameJNI.sound_play(GameJNI.sound_load("music.wav"), 1);
		controller.pause();
		assertFalse(music.isPlaying());
		// The accelerometer is added while paused, so the next resume finds it and registers
		// exactly one listener, which the following pause removes.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.resume();
		assertEquals(1, shadowOf(sm).getListeners().size());
		assertTrue(music.isPlaying());
		// The crowd loop was loaded but never played, so resuming starts only the music that pause
		// had held.
		assertFalse(crowd.isPlaying());
		controller.pause();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		controller.stop().destroy();
		// Stopping the activity adds no engine call; only pause, resume and destroy are logged.
		assertEquals(asList("pauseGame()", "resumeGame()", "pauseGame()", "destroyGame()"), ShadowGameJNI.calls);
	}

	@Test
	public void soundEffects() {
		int sid = GameJNI.sound_load("fischio_doppio.wav");
		// Effects are expected to get ids between 1 and 999, while music gets ids of 1000 and up,
		// as the music test checks; an unknown name gives -1.
		assertTrue(sid > 0 && sid < 1000);
		assertEquals(-1, GameJNI.sound_load("fischio_nessuno.wav"));
		GameJNI.sound_play(sid, 0);
		assertTrue(shadowOf(game._sounds).wasResourcePlayed(R.raw.fischio_doppio));
		int stream = game.getSoundStream(sid);
		assertNotEquals(sid, stream);
		GameJNI.sound_volume(sid, 0.5f);
		// The volume must be applied to the playing stream id, not the sound id, which is why the
		// shadow records the stream.
		assertEquals(stream, VolumeSoundPool.volumeStream);
		GameJNI.sound_stop(sid);
		assertEquals(-1, game.getSoundStream(sid));
	}

	@Test
	public void musicAndLoops() {
		int sid = GameJNI.sound_load("music.wav");
		assertTrue(sid >= 1000);
		MediaPlayer mp = player(sid);
		GameJNI.sound_play(sid, 1);
		assertTrue(mp.isPlaying() && mp.isLooping());
		// Each play sets looping afresh, so playing once after a loop turns looping off.
		GameJNI.sound_play(sid, 0);
		assertTrue(mp.isPlaying() && !mp.isLooping());
		GameJNI.sound_volume(sid, 0.5f);
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.001f);
		GameJNI.sound_stopall();
		assertFalse(mp.isPlaying());
		// stopall only pauses and rewinds the clip, keeping the player prepared, so it can start
		// again.
		GameJNI.sound_play(sid, 0);
		assertTrue(mp.isPlaying());
	}

	@Test
	public void exitBuyAndLinks() {
		GameJNI.exit_app(0);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage());
		// The negative button closes the dialog and the app stays open.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		GameJNI.launch_buy();
		idle();
		Intent buy = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("http://market.android.com/details?id=org.easySoccer", buy.getDataString());
		GameJNI.open_url("http://example.org/news");
		idle();
		assertEquals("http://example.org/news", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void languageBannerAndScreen() {
		assertEquals(0, GameJNI.get_language());
		View ad = layout.getChildAt(1);
		GameJNI.hide_banner();
		idle();
		assertTrue(ad.getVisibility()==View.GONE && !ad.isEnabled());
		GameJNI.show_banner();
		idle();
		assertTrue(ad.getVisibility()==View.VISIBLE && ad.isEnabled());

		assertTrue(game.isPortrait());
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertFalse(game.isPortrait());
		AudioManager am = (AudioManager)game.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// The expected volume is the music stream level over its maximum, for example 3 over the
		// device maximum.
		assertEquals(3f/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), game.getAudioVolume(), 0.001f);

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.ITALY);
		// A second Game built under an Italian default locale sets the language; the default is
		// put back before the check, and get_language still gives 1.
		Robolectric.buildActivity(Game.class).setup();
		Locale.setDefault(locale);
		assertEquals(1, GameJNI.get_language());
	}

	private BluetoothGameService service() {
		return ReflectionHelpers.getField(game, "mBTService");
	}
	private Intent nextPicked() {
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	@Test
	public void bluetoothSetup() throws Exception {
		GameJNI.bluetooth_initialize(1);
		idle();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		// Without the Bluetooth feature the engine is told mode 0 and a toast explains why.
		await("setMultiplayerMode(0)");
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		GameJNI.bluetooth_initialize(1);
		idle();
		Intent enable = nextPicked();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(game).receiveResult(enable, Activity.RESULT_CANCELED, null);
		// Refusing to enable Bluetooth reports -100 to the engine.
		await("setMultiplayerMode(-100)");
		// enabled, then discoverable or not, the service listens and the picker opens
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GameJNI.bluetooth_initialize(1);
		idle();
		Intent discoverable = nextPicked();
		// The adapter is enabled but not discoverable, so a 300-second discoverability request
		// comes first; declining it still leaves the service listening and opens the picker.
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		shadowOf(game).receiveResult(discoverable, Activity.RESULT_CANCELED, null);
		assertEquals(BluetoothGameService.STATE_LISTEN, service().getState());
		Intent picker = nextPicked();
		assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(game).receiveResult(picker, Activity.RESULT_CANCELED, null);
		await("setMultiplayerMode(-100)");
	}

	@Test
	public void picker() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
		// The paired device is listed at once, and discovery starts for the rest.
		assertTrue(adapter.isDiscovering());
		for (String address : new String[] {"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
			game.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
		}
		idle();
		ListView list = (ListView)((ViewGroup)c.get().findViewById(android.R.id.content)).getChildAt(0);
		// The paired device found again by discovery is skipped as bonded, so only the new one is
		// added, giving two rows.
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		// Row 1 is the discovered device; its address is the text after the last newline.
		assertEquals("66:77:88:99:AA:BB", shadowOf(c.get()).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(c.get().isFinishing());
		c.destroy();
		// Destroying the picker cancels discovery.
		assertFalse(adapter.isDiscovering());
	}

	// what the other phone received
	private static byte[] read(InputStream in, int n) throws Exception {
		// Polls for up to about two seconds until n bytes are waiting, then a single read must
		// return all of them.
		for (int i=0; i<400 && in.available()<n; ++i) {
			Thread.sleep(5);
		}
		byte[] b = new byte[n];
		assertEquals(n, in.read(b));
		return b;
	}

	@Test
	public void bluetoothLink() throws Exception {
		// Packets use the link's header: byte 0 the id, bytes 4 to 7 the little-endian payload
		// length. TEAM is id 1 with a 4-byte payload of 1; SYNC is id 4 with no payload.
		final byte[] TEAM = {1, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0};
		final byte[] SYNC = {4, 0, 0, 0, 0, 0, 0, 0};
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Already discoverable, so initialize skips the discoverability request and the service
		// listens straight away.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(other).setName("Other");

		// the other phone connects in: this side is the server
		GameJNI.bluetooth_initialize(1);
		idle();
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service(), "mAcceptThread"), "mServerSocket");
		// An incoming connection makes this side the server; the test expects mode 2, a toast
		// naming the device, and a TEAM packet sent first.
		BluetoothSocket socket = shadowOf(server).deviceConnected(other);
		await("setMultiplayerMode(2)");
		assertEquals("Connected to Other", ShadowToast.getTextOfLatestToast());
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		assertArrayEquals(TEAM, read(sink, 12));
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// Id 2, length 3, but only one payload byte arrives, so the reader waits in readFully
		// until the next write supplies 8 and 9.
		feeder.write(new byte[] {2, 0, 0, 0, 3, 0, 0, 0, 7});
		feeder.flush();
		Thread.sleep(20);
		// After the two missing bytes come a packet with id 3, length 1 and payload 5, then a TEAM
		// packet; with SYNC they yield the full scene, remote team 1 and sync calls, in order.
		feeder.write(new byte[] {8, 9, 3, 0, 0, 0, 1, 0, 0, 0, 5, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 1, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0});
		feeder.write(SYNC);
		await("setMultiplayerMoveEvent([7, 8, 9])", "setMultiplayerFullScene([5])", "setMultiplayerRemoteTeam(1)", "setMultiplayerSyncEvent()");
		GameJNI.bluetooth_send_packet(SYNC);
		idle();
		assertArrayEquals(SYNC, read(sink, 8));
		// the link is lost
		feeder.close();
		await("setMultiplayerMode(-100)");
		assertEquals(BluetoothGameService.STATE_NONE, service().getState());
		// With the service no longer connected, write returns early and nothing reaches the other
		// phone.
		GameJNI.bluetooth_send_packet(SYNC);
		idle();
		assertEquals(0, sink.available());

		// connecting out to the picked phone: this side is the client
		GameJNI.bluetooth_initialize(1);
		idle();
		Intent picker = nextPicked();
		Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55");
		shadowOf(game).receiveResult(picker, Activity.RESULT_OK, picked);
		// The picked address makes this side connect out as the client, which the test expects as
		// mode 3, followed by the TEAM packet.
		await("setMultiplayerMode(3)");
		BluetoothSocket client = other.createRfcommSocketToServiceRecord(UUID.randomUUID());
		assertArrayEquals(TEAM, read(shadowOf(client).getOutputStreamSink(), 12));
		// the picker closing once connected is no lost connection
		shadowOf(game).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// The service is kept in a local so the same instance is checked after bluetooth_destroy.
		BluetoothGameService service = service();
		GameJNI.bluetooth_destroy();
		idle();
		assertEquals(BluetoothGameService.STATE_NONE, service.getState());

		// a failed connect
		shadowOf(client).setConnectException(new IOException("refused"));
		GameJNI.bluetooth_initialize(1);
		idle();
		shadowOf(game).receiveResult(nextPicked(), Activity.RESULT_OK, picked);
		await("setMultiplayerMode(-100)");
	}
}
