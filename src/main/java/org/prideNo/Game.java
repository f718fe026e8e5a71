/*
 * Hosts the game in one full-screen activity. onCreate loads sound effects and looping clips,
 * records the data and save folders, adds the GL game view and an ad banner, and sets GameJNI.app
 * so native code can call back into it. Native callbacks reach this class through GameJNI, and
 * most of them are posted to the static mHandler before they touch views, dialogs or Bluetooth.
 * Bluetooth setup is a chain of system requests (enable, discoverable, device picker) that
 * continues in onActivityResult. Data coming back from BluetoothGameService arrives through
 * mBTHandler and is forwarded to the game view. The pause and resume callbacks stop and restart
 * the native game, audio and the accelerometer together.
 */
package org.prideNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Entry point class of application, based on Activity
 */
public class Game extends Activity implements SensorListener {

	// Bluetooth useful constants and messages ids
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_GAME_MODE = 6;
	/**
	 * Carries the packet id in arg1, the payload length in arg2 and the payload bytes in obj, as
	 * mBTHandler unpacks them.
	 */
	public static final int MESSAGE_GAME_PACKET = 7;
	// Network (Bluetooth) packets
	public static final int NETWORK_PACKET_COINTOSS = 1;
	/**
	 * These ids match the first header byte written by sendTeamPacket, where
	 * NETWORK_PACKET_COINTOSS carries the local team.
	 */
	public static final int NETWORK_PACKET_MOVE_EVENT = 2;
	public static final int NETWORK_PACKET_FULLSCENE = 3;
	public static final int NETWORK_PACKET_SYNC_EVENT = 4;
	// Game mode
	public static final int GAME_MODE_NONE = 0;
	public static final int GAME_MODE_CONNECTING = 1;
	public static final int GAME_MODE_SERVER = 2;
	public static final int GAME_MODE_CLIENT = 3;
	/**
	 * Posted to the game view when the device picker is cancelled without a connection in
	 * progress, or when the user refuses to enable Bluetooth.
	 */
	public static final int GAME_MODE_CONNECTION_LOST = -100;
	// Key names received from BluetoothGameService
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes that onActivityResult switches on to continue the Bluetooth setup chain.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_DISCOVERABLE_BT = 3;

	// Game main constants
	public static final String GAME_PACKAGE_NAME = "org.prideNo"; 
	// Game main global vars
	public static final Handler mHandler = new Handler();
	/**
	 * Set in onCreate: the data folder is the APK path (null if the package lookup fails), and the
	 * save folder is the internal files directory with a trailing separator.
	 */
	public static String GAME_DATA_FOLDER = "";
	public static String GAME_SAVE_FOLDER = "";
	/**
	 * The Bluetooth paths use this without a null check, so they must only run after onCreate has
	 * created it.
	 */
	private GameView mGLSurfaceView;

	SensorManager mSensorManager = null;

	// Audio
	private HashMap<String, Integer> mSoundMap = new HashMap<String, Integer>();
	/**
	 * mSoundMap maps resource names ending in ".wav" to ids: SoundPool ids for effects, 1000 and
	 * up for clips, and -1 for failed loads. This map holds the stream id from the last play of
	 * each SoundPool id, or -1 once stopped.
	 */
	private HashMap<Integer, Integer> mSoundStream= new HashMap<Integer, Integer>();
	/**
	 * Clip ids are numbered 1000, 1001, ... by preloadSounds; GameJNI uses the 1000 threshold to
	 * tell clips apart from SoundPool effects.
	 */
	private HashMap<Integer, AudioClip> mMusicStream= new HashMap<Integer, AudioClip>();

	// Public Data
	public SoundPool _sounds = null;
	public AudioManager _audio_mgr = null;
	/**
	 * Set to 1 in onCreate when the device's display language starts with "it"; otherwise it stays
	 * 0.
	 */
	public int _language = 0; // 0: ENG, 1: ITA

	// Main Banner
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * The banner runnables check for null, so show/hide calls are ignored if no ad view exists.
	 */
	private AdView mAdView;

	/* Post messages to main thread */
	public void post_initBluetooth(final int team) { ////////////////////////////////////////////////////////////
		// Defers the work to mHandler, so toasts, activity starts and the service all run on that
		// handler's thread instead of the native caller's thread.
		mHandler.post(new Runnable() {
			public void run() {
				initBluetooth(team);
			}
		});
	}
	public void post_destroyBluetooth() { ////////////////////////////////////////////////////////////
		mHandler.post(new Runnable() {
			public void run() {
				destroyBluetooth();
			}
		});
	}
	/**
	 * The runnable captures the array reference, so it sends whatever the buffer holds when it
	 * runs, not when it was posted.
	 */
	public void post_sendBluetoothPacket(final byte[] buffer) { ////////////////////////////////////////////////////////////
		mHandler.post(new Runnable() {
			public void run() {
				sendBluetoothData(buffer);
			}
		});
	}

	/* Bluetooth setup */
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGameService mBTService = null;
	/**
	 * Stored by initBluetooth and sent to the peer by sendTeamPacket once the connection is up.
	 */
	private int mLocalTeam = -1;
	// The Handler that gets information back from the BluetoothGameService ////////////////////////////////////////////////////////////
	private final Handler mBTHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that owns this handler, so it can show toasts and finish the
			// picker activity directly.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// Both states close the device picker; only STATE_CONNECTED also sends the local team.
				case BluetoothGameService.STATE_CONNECTING:
					finishActivity(REQUEST_CONNECT_DEVICE);
					break;
				case BluetoothGameService.STATE_CONNECTED:
					finishActivity(REQUEST_CONNECT_DEVICE);
					sendTeamPacket();
					break;
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_GAME_MODE:
				// arg1 carries one of the GAME_MODE_* values, which is passed unchanged to the
				// view.
				mGLSurfaceView.post_setMultiplayerMode(msg.arg1);
				break;
			case MESSAGE_GAME_PACKET:
				int packet_id = msg.arg1;
				int packet_len = msg.arg2;
				byte[] packet_data = (byte[]) msg.obj;
				// Rejects null payloads and lengths outside 0..data.length; for example, arg2 = 10
				// with an 8-byte array is dropped instead of overrunning the copy.
				if (packet_data == null || packet_len < 0 || packet_len > packet_data.length) {
					break;
				}
				// Copies exactly packet_len bytes, so the view receives only the payload even when
				// the read buffer is larger.
				byte[] data = new byte[packet_len];
				System.arraycopy(packet_data, 0, data, 0, packet_len);
				switch (packet_id) {
				case NETWORK_PACKET_MOVE_EVENT:
					mGLSurfaceView.post_setMultiplayerMoveEvent(data);
					break;
				case NETWORK_PACKET_FULLSCENE:
					mGLSurfaceView.post_setMultiplayerFullScene(data);
					break;
				case NETWORK_PACKET_COINTOSS:
					// The coin-toss payload is the 4-byte little-endian team from sendTeamPacket,
					// but only byte 0 is read, as a signed byte; team 2 arrives as {2,0,0,0} and
					// yields 2. Payloads of any other length are ignored.
					if (packet_len==4) {
						int remote_team = data[0];
						mGLSurfaceView.post_setMultiplayerRemoteTeam(remote_team);
					}
					break;
				case NETWORK_PACKET_SYNC_EVENT:
					// The payload of a sync packet is not used.
					mGLSurfaceView.post_setMultiplayerSyncEvent();
					break;
				}
				break;
			}
		}
	};
	/**
	 * Stops any existing service first. Returns true whenever an adapter exists, even if Bluetooth
	 * still has to be enabled; the setup then continues asynchronously in onActivityResult. On a
	 * missing feature or adapter, the game is put back in GAME_MODE_NONE.
	 */
	public boolean initBluetooth(int team) { ////////////////////////////////////////////////////////////
		destroyBluetooth();
		mLocalTeam = team;
		boolean ok = false;
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			mGLSurfaceView.post_setMultiplayerMode(GAME_MODE_NONE);
		} else {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
				mGLSurfaceView.post_setMultiplayerMode(GAME_MODE_NONE);
			} else {
				ok = true;
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				} else { // if enabled, setup immediately
					setupBluetooth(true); // with discoverable test
				}
			}
		}
		return ok;
	}
	/**
	 * Called twice in the usual flow: first with the check on, which may request 300 seconds of
	 * discoverability, then from onActivityResult with the check off. The second call always
	 * creates or reuses the service, starts it if idle, and opens the device picker, whatever the
	 * user chose.
	 */
	public void setupBluetooth(boolean check_discoverable) { ////////////////////////////////////////////////////////////
		// If the device is not discoverable, request that it be made discoverable.
		if (check_discoverable && mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_BT);
		} else {
			// Initialize the BluetoothGameService to perform bluetooth connections
			if (mBTService==null) {
				mBTService = new BluetoothGameService(this, mBTHandler);
			}
			resumeBluetooth();
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}
	/**
	 * Only the service is released; mBluetoothAdapter keeps its value for the next initBluetooth
	 * call.
	 */
	public void destroyBluetooth() { ////////////////////////////////////////////////////////////
		if (mBTService != null) {
			mBTService.stop();
			mBTService = null;
		}
	}
	/**
	 * Called from onResume too. The service is started only while its state is STATE_NONE, so a
	 * running or connected service is left alone.
	 */
	private void resumeBluetooth() { ////////////////////////////////////////////////////////////
		if (mBTService != null) {
			// Only if the service has not been started yet
			if (mBTService.getState() == BluetoothGameService.STATE_NONE) {
				// Start the Bluetooth services
				mBTService.start();
			}
		}
	}
	// Sends data to remote devices
	private void sendBluetoothData(byte[] send) { ////////////////////////////////////////////////////////////
		// Check that we're actually connected before trying anything
		if (mBTService != null && mBTService.getState() == BluetoothGameService.STATE_CONNECTED) {
			// Check that there's actually something to send
			if (send.length > 0) {
				// Get the message bytes and tell the BluetoothGameService to write
				mBTService.write(send);
			}
		}
	}
	/**
	 * Builds a 12-byte packet: the id in byte 0, bytes 1 to 3 left zero, the payload length
	 * little-endian in bytes 4 to 7, and the team little-endian in bytes 8 to 11. For team 2 this
	 * is {1,0,0,0,4,0,0,0,2,0,0,0}. Nothing is sent unless the service is connected; it is
	 * triggered by STATE_CONNECTED.
	 */
	private void sendTeamPacket() { ////////////////////////////////////////////////////////////
		byte   packet_type = (byte)NETWORK_PACKET_COINTOSS;
		int packet_len = 4;
		int team = mLocalTeam;
		byte[] buffer = new byte[12]; // 8 byte header plus data
		// packet id
		buffer[0] = packet_type;
		// packet size
		buffer[4] = (byte)(packet_len);
		buffer[5] = (byte)(packet_len >>> 8);
		buffer[6] = (byte)(packet_len >>> 16);
		buffer[7] = (byte)(packet_len >>> 24);
		// packet data
		buffer[8] = (byte)(team);
		buffer[9] = (byte)(team >>> 8);
		buffer[10] = (byte)(team >>> 16);
		buffer[11] = (byte)(team >>> 24);
		sendBluetoothData(buffer);

	}
	/**
	 * Receives the results of the enable, discoverable and picker requests started by
	 * initBluetooth and setupBluetooth. It either moves the chain forward or reports the lost
	 * connection to the view.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { ////////////////////////////////////////////////////////////
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				mBTService.connect(device);
			} else {
				// A cancelled picker ends the session only when no connection attempt is under
				// way, because STATE_CONNECTING itself finishes the picker activity.
				if (mBTService!=null) {
					int state = mBTService.getState();
					// If the service is already connecting or connected, a cancelled picker does not
					// switch the game to connection lost.
					if (state!=BluetoothGameService.STATE_CONNECTING && state!=BluetoothGameService.STATE_CONNECTED) {
						mGLSurfaceView.post_setMultiplayerMode(GAME_MODE_CONNECTION_LOST);
					}
				} else {
					mGLSurfaceView.post_setMultiplayerMode(GAME_MODE_CONNECTION_LOST);
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a "discoverable" session
				setupBluetooth(true);
			} else {
				mGLSurfaceView.post_setMultiplayerMode(GAME_MODE_CONNECTION_LOST);
			}
			break;
		case REQUEST_DISCOVERABLE_BT:
			// When the request to make bluetooth Discoverable returns
			setupBluetooth(false); // without discoverable test
			break;
		}
	}


	/**
	 * Returns null if GAME_PACKAGE_NAME is not installed, and that null then becomes
	 * GAME_DATA_FOLDER.
	 */
	private String getApkFilePath() {
		String pathToApkFile = null;
		PackageManager manager = getPackageManager();
		try {
			pathToApkFile = manager.getApplicationInfo(GAME_PACKAGE_NAME, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			// If the given package name is not found.
		}
		return pathToApkFile;
	}

	/**
	 * The code argument is not used; the native exit request only posts the confirmation dialog.
	 */
	public void exitApp(int code) {
		mHandler.post(new Runnable() {
			public void run() {
				showExitApp();
			}
		});
	}
	/**
	 * Opens a fixed store page in a browser or market app on the handler's thread.
	 */
	public void launchBuy() {
		mHandler.post(new Runnable() {
			public void run() {
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=org.easySoccer"));
				startActivity(browserIntent);
			}
		});
	}
	/**
	 * The dialog cannot be dismissed with Back; "Yes" ends the whole process through System.exit,
	 * and "No" only closes the dialog.
	 */
	public void showExitApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
		.setCancelable(false)
		.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				System.exit(0);
			}
		})
		.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Visibility and enabled state are changed together, so a hidden banner also stops taking
	 * input.
	 */
	public void showBanner() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mAdView!=null) {
					mAdView.setVisibility(View.VISIBLE);
					mAdView.setEnabled(true);
				}
			}
		});
	}
	public void hideBanner() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mAdView!=null) {
					mAdView.setVisibility(View.GONE);
					mAdView.setEnabled(false);
				}
			}
		});
	}
	/**
	 * The URL string is parsed as given; no check is made that an activity exists to handle it.
	 */
	public void openUrl(final String url) {
		mHandler.post(new Runnable() {
			public void run() {
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				startActivity(browserIntent);
			}
		});
	}

	/**
	 * Only ROTATION_0 counts as portrait, so an upside-down portrait display reports false.
	 */
	public boolean isPortrait() {
		return (getWindowManager().getDefaultDisplay().getOrientation()==Surface.ROTATION_0);
	}
	/**
	 * Returns the music stream volume as a fraction of its maximum; for example, 7 of 15 gives
	 * about 0.467. It relies on _audio_mgr having been set in onCreate.
	 */
	public float getAudioVolume() {
		int maxVolume = _audio_mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = _audio_mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		return (float)curVolume/maxVolume;
	}
	/**
	 * The entry is always stored, under fname plus ".wav", even when loading fails. In that case
	 * the id is -1, which getSoundId passes through unchanged.
	 */
	private void loadSound(int res_id, String fname) {
		int sid = -1;
		try {
			sid = _sounds.load(this, res_id, 1);
			if (sid==0) {
				sid = -1;
				Log.d("prideNo", fname);
			}
		} catch (Exception e) {
			Log.d("prideNo", e.toString());
		}
		fname = fname +".wav";
		mSoundMap.put(fname, sid);
	}

	/**
	 * Builds the same key form that preloadSounds stores: "palla_corta.wav" becomes
	 * "org.prideNo:raw/palla_corta.wav". Unknown names return -1.
	 */
	public synchronized int getSoundId(String fname) {
		int sid = -1;
		String name = GAME_PACKAGE_NAME+":raw/";
		name += fname;
		if (mSoundMap.containsKey(name))
			sid = mSoundMap.get(name);
		return sid;
	}

	/**
	 * Ids without a clip are ignored; any nonzero loop value loops the clip instead of playing it
	 * once.
	 */
	public synchronized void playAudioClip(int sid, int loop) {
		if (mMusicStream.containsKey(sid)) {
			AudioClip ac = mMusicStream.get(sid);
			if (loop!=0) {
				ac.loop();
			} else {
				ac.play();
			}
		}
	}
	public synchronized void stopAudioClip(int sid) {
		if (mMusicStream.containsKey(sid)) {
			AudioClip ac = mMusicStream.get(sid);
			ac.stop();
		}
	}
	public synchronized void setAudioClipVolume(int sid, int volume) {
		if (mMusicStream.containsKey(sid)) {
			AudioClip ac = mMusicStream.get(sid);
			ac.setVolume(volume);
		}
	}

	/**
	 * Returns -1 for ids that were never played or that have been stopped.
	 */
	public synchronized int getSoundStream(int sid) {
		int stream_id = -1;
		if (mSoundStream.containsKey(sid))
			stream_id = mSoundStream.get(sid);
		return stream_id;
	}
	public synchronized void setSoundStream(int sid, int stream_id) {
		mSoundStream.put(sid, stream_id);
	}
	/**
	 * Replacing the value of an existing key while iterating is not a structural change, so the
	 * entrySet iterator stays valid. Clips are stopped even when the SoundPool has already been
	 * released.
	 */
	public synchronized void stopAllSounds() {
		if (_sounds!=null) {
			// stop sounds
			Set<Entry<Integer, Integer>> set = mSoundStream.entrySet();
			Iterator<Entry<Integer, Integer>> i = set.iterator();
			while(i.hasNext()){
				Map.Entry<Integer, Integer> me = i.next();
				int stream_id = me.getValue();
				if (stream_id!=-1) {
					_sounds.stop(stream_id);
					mSoundStream.put(me.getKey(), -1);
				}
			}			
		}
		// stop clips
		Set<Entry<Integer, AudioClip>> set = mMusicStream.entrySet();
		Iterator<Entry<Integer, AudioClip>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<Integer, AudioClip> me = i.next();
			AudioClip ac = me.getValue();
			if (ac!=null) {
				ac.stop();
			}
		}
	}
	/**
	 * Effects go into a SoundPool with at most 16 streams at once. Longer loops and music are each
	 * wrapped in an AudioClip.
	 */
	private synchronized void preloadSounds() {
		// ids of raw wav files
		int[] SOUND_IDS = {
				R.raw.fischio_breve, 
				R.raw.fischio_doppio, 
				R.raw.fischio_lungo, 
				R.raw.fischio_triplo, 
				R.raw.palla_corta, 
				R.raw.palla_lunga
		};
		int[] CLIP_IDS = {
				R.raw.brusio_normale2, 
				R.raw.huge_crowd_3, 
				R.raw.music,
		};
		// sound pool for bank effects
		_sounds = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		// getResourceName returns "package:raw/name", and loadSound appends ".wav" to it.
		for(int i=0; i<SOUND_IDS.length; ++i) {
			int id = SOUND_IDS[i];
			// getResourceName returns "package:raw/name", e.g.
			// "org.prideNo:raw/fischio_breve". With ".wav" appended, this matches the key
			// getSoundId builds from "fischio_breve.wav".
			String key = getResources().getResourceName(id);
			loadSound(id, key);
		} 
		// media players for music and long loop sounds
		int j = 0;
		// Clip ids start at 1000 so that GameJNI's sid >= 1000 test routes them to AudioClip. This
		// holds as long as SoundPool ids for the six effects stay below 1000.
		for(int i=0; i<CLIP_IDS.length; ++i) {
			int id = CLIP_IDS[i];
			String key = getResources().getResourceName(id);

			AudioClip ac  = new AudioClip(this, id);

			int sid = 1000+j;
			mMusicStream.put(sid, ac);

			key = key +".wav";
			mSoundMap.put(key, sid);

			j++;
		} 
	}

	/**
	 * Clearing the maps afterwards makes every later lookup return -1, so stale ids are not
	 * reused.
	 */
	private synchronized void releaseSounds() {
		if (_sounds!=null) {
			// release sound pool
			_sounds.release();
			_sounds = null;
		}
		// release audio clips
		Set<Entry<Integer, AudioClip>> set = mMusicStream.entrySet();
		Iterator<Entry<Integer, AudioClip>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<Integer, AudioClip> me = i.next();
			AudioClip ac = me.getValue();
			if (ac!=null) {
				ac.stop();
				ac.release();
			}
		}
		// clear storage
		mSoundMap.clear();
		mSoundStream.clear();
		mMusicStream.clear();
	}
	/**
	 * Stream ids are kept in mSoundStream, so resumeSound can resume the same streams later.
	 */
	private synchronized void pauseSound() {
		if (_sounds!=null) {
			// pause sounds
			Set<Entry<Integer, Integer>> set = mSoundStream.entrySet();
			Iterator<Entry<Integer, Integer>> i = set.iterator();
			while(i.hasNext()){
				Map.Entry<Integer, Integer> me = i.next();
				int stream_id = me.getValue();
				if (stream_id!=-1) {
					_sounds.pause(stream_id);
				}
			}			
		}
		// pause clips
		Set<Entry<Integer, AudioClip>> set = mMusicStream.entrySet();
		Iterator<Entry<Integer, AudioClip>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<Integer, AudioClip> me = i.next();
			AudioClip ac = me.getValue();
			if (ac!=null) {
				ac.pause();
			}
		}
	}
	private synchronized void resumeSound() {
		if (_sounds!=null) {
			// resume sounds
			Set<Entry<Integer, Integer>> set = mSoundStream.entrySet();
			Iterator<Entry<Integer, Integer>> i = set.iterator();
			while(i.hasNext()){
				Map.Entry<Integer, Integer> me = i.next();
				int stream_id = me.getValue();
				if (stream_id!=-1) {
					_sounds.resume(stream_id);
				}
			}			
		}
		// resume clips
		Set<Entry<Integer, AudioClip>> set = mMusicStream.entrySet();
		Iterator<Entry<Integer, AudioClip>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<Integer, AudioClip> me = i.next();
			AudioClip ac = me.getValue();
			if (ac!=null) {
				ac.resume();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window flags and the no-title feature are set before setContentView, because window
		// features must be requested before any content is added.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Language (english:0, italian:1)
		Locale loc = Locale.getDefault();
		// The display language is named in the default locale, so Italian shows as "italiano" and
		// selects 1; any other language keeps 0.
		String sLanguage = loc.getDisplayLanguage();
		if (sLanguage.length()>=2) {
			if ((sLanguage.substring(0,2)).equalsIgnoreCase("it"))
				_language = 1;
		}

		// Audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		preloadSounds();
		_audio_mgr = (AudioManager)getSystemService(AUDIO_SERVICE);

		// Sensor
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		// Folders
		GAME_DATA_FOLDER = getApkFilePath();
		GAME_SAVE_FOLDER = this.getFilesDir().toString();
		GAME_SAVE_FOLDER += File.separator;

		// view
		FrameLayout layout = findViewById(R.id.layout_main);
		// The view is created only after the folders are set and the sounds are loaded.
		mGLSurfaceView = new GameView(this);
		layout.addView(mGLSurfaceView);
		mGLSurfaceView.requestFocus(); 
		// After this, GameJNI.app is pointed at this activity; every static callback in GameJNI
		// dereferences it.
		mGLSurfaceView.setId(1);

		// app connection for native calls
		GameJNI.app = this;

		// Create an ad.
		mAdView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
		// The banner is laid over the game view, anchored at the bottom center.
		FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		layout.addView(mAdView, adsParams);
		// Initiate a generic request to load it with an ad.
		AdRequest request = new AdRequest();
		mAdView.loadAd(request);

	}
	@Override
	protected void onStop() {
		Log.d("prideNo", "onStop");
		super.onStop();
	}
	/**
	 * Order on teardown: the ad view, then the native game, then the sounds, then the Bluetooth
	 * service.
	 */
	@Override
	protected void onDestroy() {
		Log.d("prideNo", "onDestroy");
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		GameJNI.destroyGame();
		releaseSounds();
		destroyBluetooth();
	}
	/**
	 * The native game is paused before audio, and the accelerometer listener is removed so that
	 * onSensorChanged stops until onResume registers it again.
	 */
	@Override
	protected void onPause() {
		Log.d("prideNo", "onPause");
		super.onPause();
		GameJNI.pauseGame();
		mGLSurfaceView.onPause();
		pauseSound();
		mSensorManager.unregisterListener(this);
	}
	/**
	 * Bluetooth resumes only if a service exists and is still in STATE_NONE. Native resume runs
	 * last, after the view and the audio are back.
	 */
	@Override
	protected void onResume() {
		Log.d("prideNo", "onResume");
		super.onResume();
		resumeBluetooth();
		mSensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onResume();
		}
		resumeSound();
		GameJNI.resumeGame();
	}
	/**
	 * Clamps x and y to ±5 and maps each one to 100 - (v+5)*10, inverted on a 0 to 100 scale: x =
	 * 5 gives roll 0, x = 0 gives 50, x = -5 gives 100. Yaw is always sent as 0.
	 */
	@Override
	public synchronized void onSensorChanged(int sensor, float[] values) {
		// Gets the value of the sensor that has been changed
		switch (sensor) {
		case SensorManager.SENSOR_ACCELEROMETER:
			float acc_x = values[0];
			float acc_y = values[1];
			if (acc_x > 5.0f)
				acc_x = 5.0f;
			else if (acc_x < -5.0f)
				acc_x = -5.0f;
			if (acc_y > 5.0f)
				acc_y = 5.0f;
			else if (acc_y < -5.0f)
				acc_y = -5.0f;
			// android coords in [0; 10] scale back to [0; 100]
			float os_roll  = (100.0f - (acc_x + 5.0f) / 10.0f * 100.0f);
			float os_pitch = (100.0f - (acc_y + 5.0f) / 10.0f * 100.0f);
			float os_yaw   = 0.0f;
			GameJNI.accelEvent(os_pitch, os_roll, os_yaw);
			break;
		}
	}
	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {

	}


}
