package dalrinia.example.yf_bt_4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.example.yf_link.TestApp;

/** J12: the BLE link, with Robolectric's BLE shadows playing the serial module. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
	private static final String ADDR = "00:11:22:AA:BB:CC";
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// button_link_0: {101, 0} framed
	private static final byte[] BUTTON0 = { '$', 'M', '>', 1, 101, 0, 100 };
	private Application app;
	private BluetoothAdapter bt;
	private BluetoothDevice module;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		bt = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(bt).setEnabled(true);
		module = bt.getRemoteDevice(ADDR);
		shadowOf(module).setName("YF-BLE");
		shadowOf(scanner()).addScanResult(new ScanResult(module, null, -60, 0));
	}

	private BluetoothLeScanner scanner() {
		return bt.getBluetoothLeScanner();
	}

	/** The module's service: a notify-only characteristic, then the serial one with its CCC. */
	private static BluetoothGattCharacteristic addModule(ShadowBluetoothGatt gatt, int serialProps) {
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0));
		BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.randomUUID(), serialProps, 0);
		serial.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);
		gatt.addDiscoverableService(service);
		gatt.allowCharacteristicNotification(serial);
		return serial;
	}

	private static final int SERIAL = BluetoothGattCharacteristic.PROPERTY_NOTIFY
			| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

	private static boolean labelIs(MainActivity main, int text) {
		TextView label = main.findViewById(R.id.action_connect);
		return main.getString(text).contentEquals(label.getText());
	}

	/** Menu Connect, then a tap on the list's first row: the GATT the app opened. */
	private BluetoothGatt pickModule(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_connect);
		TestApp.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestApp.idle();
		assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
		List<BluetoothGatt> gatts = shadowOf(module).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}

	private static void clickButton0(MainActivity main) {
		main.findViewById(R.id.button_link_0).performClick();
		TestApp.idle();
	}

	@Test
	public void j12EnableScanConnectSendReceiveClose() throws Exception {
		shadowOf(bt).setEnabled(false);
		BluetoothDevice noName = bt.getRemoteDevice("00:11:22:AA:BB:DD");
		shadowOf(scanner()).addScanResult(new ScanResult(module, null, -50, 1));
		shadowOf(scanner()).addScanResult(new ScanResult(noName, null, -70, 2));
		MainActivity main = TestApp.start(MainActivity.TYPE_BT4).get();

		shadowOf(main).clickMenuItem(R.id.action_connect);
		Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(bt).setEnabled(true);

		shadowOf(main).clickMenuItem(R.id.action_connect);
		TestApp.idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(list.isShowing());
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		String[][] shown = new String[2][];
		for (int i = 0; i < 2; i++) {
			TextView name = rows.getAdapter().getView(i, null, rows).findViewById(R.id.device_name);
			TextView address = rows.getAdapter().getView(i, null, rows).findViewById(R.id.device_address);
			shown[i] = new String[] { name.getText().toString(), address.getText().toString() };
		}
		assertArrayEquals(new String[] { "YF-BLE", ADDR }, shown[0]);
		assertArrayEquals(new String[] { main.getString(R.string.unknown_device), "00:11:22:AA:BB:DD" }, shown[1]);

		shadowOf(list).clickOnItem(0);
		TestApp.idle();
		assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
		BluetoothGatt gatt = shadowOf(module).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic serial = addModule(shadowOf(gatt), SERIAL);
		assertTrue(labelIs(main, R.string.action_connect));
		shadowOf(gatt).notifyConnection(ADDR);
		TestApp.waitFor(() -> labelIs(main, R.string.action_connect_d));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		clickButton0(main);
		assertArrayEquals(BUTTON0, shadowOf(gatt).getLatestWrittenBytes());

		byte[] dht = { 25, 60 };
		serial.setValue(dht);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial, dht);
		TextView t = main.findViewById(R.id.text_dht_t_val);
		TestApp.waitFor(() -> "25℃".contentEquals(t.getText()));
		byte[] one = { 30 };
		serial.setValue(one);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial, one);
		TestApp.idle();
		assertEquals("25℃", t.getText().toString());

		shadowOf(main).clickMenuItem(R.id.action_connect);
		TestApp.idle();
		assertTrue(labelIs(main, R.string.action_connect));
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void phoneWithoutBleGetsOnlyTheToast() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		MainActivity main = TestApp.start(MainActivity.TYPE_BT4).get();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.ble_not_supported)));
		shadowOf(main).clickMenuItem(R.id.action_connect);
		TestApp.idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void moduleWithoutSerialOrLostLinkEndsInToScan() throws Exception {
		MainActivity main = TestApp.start(MainActivity.TYPE_BT4).get();
		// notify but no write: not the serial characteristic
		BluetoothGatt gatt = pickModule(main);
		addModule(shadowOf(gatt), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		shadowOf(gatt).notifyConnection(ADDR);
		TestApp.idle();
		assertTrue(labelIs(main, R.string.action_connect));
		assertTrue(shadowOf(gatt).isClosed());

		gatt = pickModule(main);
		addModule(shadowOf(gatt), SERIAL);
		shadowOf(gatt).notifyConnection(ADDR);
		TestApp.waitFor(() -> labelIs(main, R.string.action_connect_d));
		shadowOf(gatt).notifyDisconnection(ADDR);
		TestApp.idle();
		assertTrue(labelIs(main, R.string.action_connect));
		assertTrue(shadowOf(gatt).isClosed());
		clickButton0(main);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void pauseEndsScanKeepsLinkForResumeAndStopDropsIt() throws Exception {
		ActivityController<MainActivity> c = TestApp.start(MainActivity.TYPE_BT4);
		MainActivity main = c.get();
		shadowOf(main).clickMenuItem(R.id.action_connect);
		TestApp.idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		c.pause();
		assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
		assertFalse(list.isShowing());
		c.resume();

		BluetoothGatt gatt = pickModule(main);
		addModule(shadowOf(gatt), SERIAL);
		shadowOf(gatt).notifyConnection(ADDR);
		TestApp.waitFor(() -> labelIs(main, R.string.action_connect_d));
		c.pause();
		assertTrue(labelIs(main, R.string.action_connect));
		c.resume();
		TestApp.idle();
		assertTrue(labelIs(main, R.string.action_connect_d));
		clickButton0(main);
		assertArrayEquals(BUTTON0, shadowOf(gatt).getLatestWrittenBytes());

		c.pause().stop();
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(TestApp.prefs().getBoolean(MainActivity.BLE_CONNECT, true));
	}
}
