/*
 * An abstract activity base for a BLE serial link. A subclass calls the *Process methods from its
 * own lifecycle and implements the state and data callbacks. buttonScanOnClickProcess fills a
 * dialog with scan results. Picking a device stops the scan and calls connectGatt. The connection
 * then discovers services, and setupSerial enables notifications on the chosen characteristic. The
 * descriptor-write callback finally reports isConnected. mBluetoothGatt acts as the token for the
 * current link: closeConnection clears it first, so any later callback from the old GATT fails the
 * identity check and is dropped.
 */
package dalrinia.example.yf_bt_4;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import dalrinia.example.yf_link.R;

/**
 * BLE 串口模块的连接库：扫描、选择设备、GATT 连接、收发数据。
 * The module's serial characteristic is the first one that both notifies and takes writes.
 * Every state change and every received packet reaches the subclass on the UI thread.
 */
public abstract class BleLibrary extends FragmentActivity {
	private static final String TAG = "BleLibrary";
	// 打开蓝牙的请求码（MainActivity 的 onActivityResult 不处理 1）
	private static final int REQUEST_ENABLE_BT = 1;
	// Client Characteristic Configuration 描述符
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * isNull is the start value, and isToScan is the idle state after a cancelled scan or a closed
	 * link.
	 */
	public enum connectionStateEnum { isNull, isScanning, isToScan, isConnecting, isConnected, isDisconnecting }

	/**
	 * Changed only through setState, which also notifies the subclass every time.
	 */
	private connectionStateEnum mConnectionState = connectionStateEnum.isNull;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mSCharacteristic;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private AlertDialog mScanDeviceDialog;
	/**
	 * True from startScan until the stop; it guards stopScan and makes late scan results be
	 * ignored.
	 */
	private boolean mScanning = false;

	public abstract void onConectionStateChange(connectionStateEnum theConnectionState);

	public abstract void onSerialReceived(byte[] theString);

	// 初始化：取得蓝牙适配器，检查本机是否支持 BLE
	public void onCreateProcess() {
		// Without BLE the adapter is never fetched here, and getble tries again and reports false
		// if it still gets none.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
		getAdapter();
	}

	// A link that lived through a pause (no stop) is shown again: MainActivity.onPause marked it down.
	public void onResumeProcess() {
		// Only isConnected is reported again; onStopProcess has already turned any closed link
		// into isToScan.
		if (mConnectionState == connectionStateEnum.isConnected) {
			onConectionStateChange(mConnectionState);
		}
	}

	public void onPauseProcess() {
		if (mScanning) {
			scanLeDevice(false);
			// The dialog is closed because the scan behind it has stopped.
			mScanDeviceDialog.dismiss();
			setState(connectionStateEnum.isToScan);
		}
	}

	public void onStopProcess() {
		if (mBluetoothGatt != null) {
			// closeConnection also reports isToScan, so a later resume has no link to report
			// again.
			closeConnection();
		}
	}

	public void onDestroyProcess() {
		if (mBluetoothGatt != null) {
			// Unlike closeConnection, this neither disconnects first nor reports a state change.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	// 蓝牙是否已打开
	public boolean getble() {
		BluetoothAdapter adapter = getAdapter();
		// A missing adapter counts as Bluetooth being off.
		return adapter != null && adapter.isEnabled();
	}

	// 请求用户打开蓝牙
	public void enableBLE() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	// 扫描并弹出设备列表
	public void buttonScanOnClickProcess() {
		// The dialog and its adapter are built once and reused by every later scan.
		if (mScanDeviceDialog == null) {
			mLeDeviceListAdapter = new LeDeviceListAdapter();
			mScanDeviceDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.scanning)
					.setAdapter(mLeDeviceListAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the row index, so it maps straight to the adapter's device
							// list.
							connect(mLeDeviceListAdapter.getDevice(which));
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog with back or an outside tap stops the scan.
							scanLeDevice(false);
							setState(connectionStateEnum.isToScan);
						}
					})
					.create();
		}
		// Cleared first, so the list holds only the devices found by this scan.
		mLeDeviceListAdapter.clear();
		scanLeDevice(true);
		setState(connectionStateEnum.isScanning);
		mScanDeviceDialog.show();
	}

	// 发送数据到串口特征值
	public void serialSend(byte[] theString) {
		// Before setupSerial has chosen a characteristic, data is dropped and only logged.
		if (mBluetoothGatt == null || mSCharacteristic == null) {
			Log.e(TAG, "serialSend: not connected");
			return;
		}
		mSCharacteristic.setValue(theString);
		// false means the write was not started; the data is not retried.
		if (!mBluetoothGatt.writeCharacteristic(mSCharacteristic)) {
			Log.e(TAG, "serialSend: write refused");
		}
	}

	// 断开连接，回到待扫描状态
	public void closeConnection() {
		// The field is cleared before disconnect and close, so callbacks this GATT still delivers
		// fail the identity check.
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		mSCharacteristic = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// isToScan is reported even when there was no connection to close.
		setState(connectionStateEnum.isToScan);
	}

	private BluetoothAdapter getAdapter() {
		// Looked up once and then cached.
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return mBluetoothAdapter;
	}

	private void setState(connectionStateEnum state) {
		mConnectionState = state;
		onConectionStateChange(state);
	}

	private void scanLeDevice(boolean enable) {
		if (enable) {
			mScanning = true;
			// This needs getAdapter to have run and Bluetooth to be on; it uses the cached adapter
			// directly.
			mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
		} else if (mScanning) {
			mScanning = false;
			// The scanner is only touched while Bluetooth is on.
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
			}
		}
	}

	// 点击列表中的设备：停止扫描并连接
	private void connect(BluetoothDevice device) {
		scanLeDevice(false);
		Log.i(TAG, "connect " + device.getAddress());
		setState(connectionStateEnum.isConnecting);
		// The returned GATT is stored at once, so the callbacks that follow match it.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	}

	// 找到第一个既能通知又能写的特征值，打开它的通知
	private void setupSerial(BluetoothGatt gatt) {
		// The first matching characteristic wins, searched in the order the services and their
		// characteristics are returned.
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				int properties = characteristic.getProperties();
				// For example, properties of NOTIFY (0x10) plus WRITE_NO_RESPONSE (0x04), 0x14,
				// pass, while READ plus NOTIFY fails the write test.
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
						&& (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
								| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
					if (!gatt.setCharacteristicNotification(characteristic, true)) {
						// break only leaves this service's loop; the search goes on in the next
						// service.
						break;
					}
					mSCharacteristic = characteristic;
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_UUID);
					if (descriptor != null) {
						// isConnected follows in onDescriptorWrite
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					} else {
						// Without a configuration descriptor there is nothing to wait for, so the
						// link counts as connected now.
						setState(connectionStateEnum.isConnected);
					}
					return;
				}
			}
		}
		// Reached only when no characteristic qualified; the link is closed and the state returns
		// to isToScan.
		Log.e(TAG, "no serial characteristic");
		closeConnection();
	}

	// The stack calls back on its own thread: everything is handed to the UI thread, and a callback
	// from a GATT that is no longer ours (closed meanwhile) is dropped there.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			Log.i(TAG, "onConnectionStateChange " + status + " " + newState);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					// Other connection states are ignored.
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// 连接失败或断线
						closeConnection();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						// Discovery status is not checked; setupSerial closes the link if no
						// serial characteristic is found.
						setupSerial(gatt);
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						// The write status is not checked, so any completed descriptor write
						// counts as connected.
						setState(connectionStateEnum.isConnected);
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Copied on the callback thread, because the characteristic's value can change before
			// the runnable runs on the UI thread.
			final byte[] data = characteristic.getValue().clone();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						onSerialReceived(data);
					}
				}
			});
		}
	};

	private final ScanCallback mLeScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results that arrive after the scan has stopped are dropped.
					if (mScanning) {
						mLeDeviceListAdapter.addDevice(result.getDevice());
					}
				}
			});
		}
	};

	// 扫描到的设备列表，每个设备只列一次
	private class LeDeviceListAdapter extends BaseAdapter {
		private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

		public void addDevice(BluetoothDevice device) {
			// BluetoothDevice equality compares addresses, so a device that is seen repeatedly is
			// listed once.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				notifyDataSetChanged();
			}
		}

		public BluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position serves as the id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A recycled row view is reused, and only its texts are set again.
			if (view == null) {
				view = LayoutInflater.from(BleLibrary.this).inflate(R.layout.listitem_device, viewGroup, false);
			}
			BluetoothDevice device = mLeDevices.get(i);
			String deviceName = device.getName();
			TextView name = (TextView) view.findViewById(R.id.device_name);
			// A null or empty name shows the unknown_device text instead.
			if (deviceName != null && deviceName.length() > 0) {
				name.setText(deviceName);
			} else {
				name.setText(R.string.unknown_device);
			}
			((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
			return view;
		}
	}
}
