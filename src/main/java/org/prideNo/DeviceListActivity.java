package org.prideNo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The device picker: lists the paired devices, then those that discovery finds. Picking one
 * returns its address under EXTRA_DEVICE_ADDRESS; leaving returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	// "name\naddress" for each device
	private ArrayAdapter<String> mDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(mDeviceClickListener);
		setContentView(list);

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
		mBtAdapter.startDiscovery();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
	private void addDevice(BluetoothDevice device) {
		mDevices.add(device.getName() + "\n" + device.getAddress());
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			mBtAdapter.cancelDiscovery();
			// the address is the line after the name
			String info = mDevices.getItem(position);
			String address = info.substring(info.lastIndexOf('\n') + 1);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Adds each device that discovery finds and that is not listed as paired already
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
				addDevice(device);
			}
		}
	};
}
