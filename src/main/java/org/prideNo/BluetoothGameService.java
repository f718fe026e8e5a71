package org.prideNo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The Bluetooth link between two phones: it listens for the other phone (that side is the
 * server) or connects to it (the client), then reads the framed game packets it sends. Every
 * event goes to Game's handler.
 */
public class BluetoothGameService {

	// Service record of this game
	private static final String NAME = "prideNoGame";
	private static final UUID MY_UUID = UUID.fromString("5a1e0b7c-3d2f-4c61-9e8a-70b1c2d3e4f5");

	// States, as Game reads them
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothGameService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Game.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}
	public synchronized int getState() {
		return mState;
	}

	// Listens for the other phone
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}
	// Connects to the other phone
	public synchronized void connect(BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}
	// The link is up: any other attempt is dropped and one thread serves it
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int mode) {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(Game.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Game.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		mHandler.obtainMessage(Game.MESSAGE_GAME_MODE, mode, -1).sendToTarget();
		setState(STATE_CONNECTED);
	}
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(STATE_NONE);
	}
	// Sends the bytes as given (they are framed already)
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	// A failed connect or a lost link, unless the thread was already let go (stopped on purpose)
	private synchronized void connectionFailed(Thread from, String text) {
		if (from != mConnectThread && from != mConnectedThread) return;
		Message msg = mHandler.obtainMessage(Game.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Game.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		mHandler.obtainMessage(Game.MESSAGE_GAME_MODE, Game.GAME_MODE_CONNECTION_LOST, -1).sendToTarget();
		stop();
	}

	private void cancelAccept() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}
	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}
	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}
	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			Log.d("prideNo", e.toString());
		}
	}

	// Waits for the other phone to connect in; that side plays as the server
	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		AcceptThread() {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				Log.d("prideNo", e.toString());
			}
		}
		public void run() {
			BluetoothSocket socket;
			if (mServerSocket == null) return;
			try {
				socket = mServerSocket.accept();
			} catch (IOException e) {
				Log.d("prideNo", e.toString());
				return;
			}
			synchronized (BluetoothGameService.this) {
				if (mAcceptThread == this && (mState == STATE_LISTEN || mState == STATE_CONNECTING)) {
					connected(socket, socket.getRemoteDevice(), Game.GAME_MODE_SERVER);
				} else {
					close(socket);
				}
			}
		}
		void cancel() {
			close(mServerSocket);
		}
	}

	// Connects out to the other phone; that side plays as the client
	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mSocket.connect();
			} catch (IOException e) {
				connectionFailed(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothGameService.this) {
				if (mConnectThread != this) {
					close(mSocket);
					return;
				}
				// the socket now belongs to the link: connected() must not close it
				mConnectThread = null;
				connected(mSocket, mDevice, Game.GAME_MODE_CLIENT);
			}
		}
		void cancel() {
			close(mSocket);
		}
	}

	// Serves the link: reads each packet, an 8-byte header (byte 0 the id, bytes 4-7 the payload
	// length, little-endian) and its payload, and hands it to Game whole
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}
		public void run() {
			byte[] header = new byte[8];
			try {
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				while (true) {
					in.readFully(header);
					int len = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
					byte[] data = new byte[len];
					in.readFully(data);
					mHandler.obtainMessage(Game.MESSAGE_GAME_PACKET, header[0], len, data).sendToTarget();
				}
			} catch (IOException e) {
				connectionFailed(this, "Device connection was lost");
			}
		}
		void write(byte[] buffer) {
			try {
				mSocket.getOutputStream().write(buffer);
			} catch (IOException e) {
				Log.d("prideNo", e.toString());
			}
		}
		void cancel() {
			close(mSocket);
		}
	}
}
