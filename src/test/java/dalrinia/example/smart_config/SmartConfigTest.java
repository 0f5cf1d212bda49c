package dalrinia.example.smart_config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.example.yf_link.TestApp;

/** J13: smart config, with a device played by a UDP socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
	private static final String AP_BSSID = "aa:bb:cc:dd:ee:ff";
	private static final String DEVICE_BSSID = "18:fe:34:01:02:03";

	private DatagramSocket device;

	@Before
	public void setUp() throws Exception {
		device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		device.setSoTimeout(5000);
		System.setProperty("esptouch.target", "127.0.0.1");
		System.setProperty("esptouch.port", String.valueOf(device.getLocalPort()));
		System.setProperty("esptouch.timeout", "3000");
	}

	@After
	public void tearDown() {
		device.close();
		System.clearProperty("esptouch.target");
		System.clearProperty("esptouch.port");
		System.clearProperty("esptouch.timeout");
	}

	/** Wi-Fi up on HomeNet; the app's smart-config item opens the screen, which shows the SSID. */
	private EsptouchDemoActivity open() {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID(AP_BSSID);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MainActivity main = TestApp.start(MainActivity.TYPE_WIFI).get();
		shadowOf(main).clickMenuItem(R.id.action_smartconfig);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(EsptouchDemoActivity.class.getName(), next.getComponent().getClassName());
		EsptouchDemoActivity a = Robolectric.buildActivity(EsptouchDemoActivity.class, next).setup().get();
		assertEquals("HomeNet", ((TextView) a.findViewById(R.id.tvApSssidConnected)).getText().toString());
		return a;
	}

	private DatagramPacket receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[256], 256);
		device.receive(p);
		return p;
	}

	private void answer(DatagramPacket to) throws Exception {
		byte[] b = DEVICE_BSSID.getBytes("US-ASCII");
		device.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
	}

	/** Waits for the result dialog that follows the progress dialog; returns its text. */
	private String result() throws Exception {
		TestApp.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void confirmShowsTheDeviceThatAnswered() throws Exception {
		EsptouchDemoActivity a = open();
		EditText pwd = a.findViewById(R.id.edtApPassword);
		pwd.setText("secret88");
		((CheckBox) a.findViewById(R.id.checkBox_hide_pwd)).setChecked(true);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				pwd.getInputType() & InputType.TYPE_MASK_VARIATION);
		((CheckBox) a.findViewById(R.id.checkBox_hide_wifi)).setChecked(true);
		a.findViewById(R.id.btnConfirm).performClick();

		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals(a.getString(R.string.configTip), shadowOf(progress).getMessage().toString());

		DatagramPacket p = receive();
		// hidden flag, then length-prefixed SSID, access point BSSID, password
		byte[] expected = ("\u0001\u0007HomeNet\u0011" + AP_BSSID + "\u0008secret88").getBytes("UTF-8");
		assertArrayEquals(expected, Arrays.copyOf(p.getData(), p.getLength()));
		answer(p);

		assertEquals("BSSID: " + DEVICE_BSSID + ", IP: 127.0.0.1", result());
		assertFalse(progress.isShowing());
	}

	@Test
	public void noAnswerShowsFailureAfterTheTimeout() throws Exception {
		System.setProperty("esptouch.timeout", "400");
		EsptouchDemoActivity a = open();
		long start = System.currentTimeMillis();
		a.findViewById(R.id.btnConfirm).performClick();
		// the datagram is sent again while nobody answers
		receive();
		receive();

		assertEquals(a.getString(R.string.none_found), result());
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	@Test
	public void aDeviceAnsweringTwiceCountsOnceAndTheTaskWaitsForTheRest() throws Exception {
		System.setProperty("esptouch.timeout", "600");
		EsptouchDemoActivity a = open();
		((Spinner) a.findViewById(R.id.spinnerTaskResultCount)).setSelection(1);
		long start = System.currentTimeMillis();
		a.findViewById(R.id.btnConfirm).performClick();
		answer(receive());
		answer(receive());

		assertEquals("BSSID: " + DEVICE_BSSID + ", IP: 127.0.0.1", result());
		assertTrue(System.currentTimeMillis() - start >= 600);
	}
}
