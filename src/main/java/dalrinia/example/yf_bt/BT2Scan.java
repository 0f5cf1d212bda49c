/*
 * A device-picker screen: the result defaults to cancelled, the paired devices are listed at
 * creation, and a receiver is registered for "device found" and "discovery finished". The Scan
 * button starts discovery and then hides itself. The receiver appends each found device that is
 * not bonded and adds a "none found" row if the scan found nothing. A tap on either list stops
 * discovery, takes the last 17 characters of the row as the address and finishes with RESULT_OK.
 * The receiver registered in onCreate is unregistered in onDestroy.
 */
package dalrinia.example.yf_bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import dalrinia.example.yf_link.R;

/**
 * Lists the paired devices and, after Scan, the devices discovery finds. A tap on a device
 * returns RESULT_OK with its address under EXTRA_DEVICE_ADDRESS.
 */
public class BT2Scan extends Activity {
	private static final String TAG = "BT2Scan";
	/**
	 * Switch for the log line in doDiscovery.
	 */
	private static final boolean D = true;
	// Return Intent extra
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	// MAC 地址长度，如 00:11:22:AA:BB:CC
	private static final int ADDRESS_LEN = 17;

	// Member fields
	private BluetoothAdapter mBtAdapter;
	/**
	 * Kept as a field because the broadcast receiver appends to it; the paired list adapter only
	 * lives in onCreate.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bt_scan);
		Log.e(TAG, "++ BT2Scan onCreate ++");
		// 默认结果为取消，例如按返回键退出
		setResult(Activity.RESULT_CANCELED);

		// 扫描按钮
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button means discovery can only be started once from this screen.
				v.setVisibility(View.GONE);
			}
		});

		// 已配对设备和新发现设备的列表
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.activity_bt_device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.activity_bt_device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		// Both lists share one click listener, because all their device rows use the same
		// "name\naddress" format.
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// 注册发现设备和扫描结束的广播
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any discovery can start; this must stay paired with the
		// unregisterReceiver call in onDestroy.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// The address is always the last part of the row; a null name is concatenated as
				// the text "null", which still leaves the address last.
				pairedDevicesArrayAdapter.add(device.getName() + "\n"
						+ device.getAddress());
			}
		} else {
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery runs on the shared adapter, so it is stopped here rather than left running
			// after this screen is gone.
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	// 开始扫描设备
	private void doDiscovery() {
		if (D)
			Log.d(TAG, "doDiscovery()");
		// The receiver changes the title back to select_device when discovery finishes.
		setTitle(R.string.scanning);
		// 正在扫描则先停止
		if (mBtAdapter.isDiscovering()) {
			// The running discovery is cancelled first, so the new one starts from the beginning.
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	// 点击设备：停止扫描，返回设备地址
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Discovery is stopped before the address is handed back to the caller.
			mBtAdapter.cancelDiscovery();
			// 每行为 "名称\n地址"，地址为最后17个字符；“没有设备”行不是设备
			String info = ((TextView) v).getText().toString();
			// Rows shorter than a MAC address are not devices; tapping them does nothing and the
			// screen stays open.
			if (info.length() < ADDRESS_LEN)
				return;
			// For example, "HC-05\n00:11:22:AA:BB:CC" has 23 characters, so substring(6) returns
			// "00:11:22:AA:BB:CC".
			String address = info.substring(info.length() - ADDRESS_LEN);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			// RESULT_OK replaces the cancelled default set in onCreate.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// 接收发现的设备和扫描结束
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// 已配对的设备已在上面的列表中
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// Bonded devices are skipped because the paired list already shows them.
					mNewDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The placeholder is added only when no unbonded device was found during the whole
				// scan.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
