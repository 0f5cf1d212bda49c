/*
 * Tests the app's Wi-Fi path: the error prompt shown when no Wi-Fi is up, WifiSetActivity's
 * per-protocol address form and the result every way out of it returns, and the exchange of frames
 * with a loopback ServerSocket that plays the robot. A frame is '$', 'M', '>', a length byte, a
 * command byte, length data bytes and an XOR checksum of everything from the length byte through
 * the data. The socket work runs off the main thread, so the tests advance the main looper through
 * TestApp.waitFor until the screen shows the expected result. One test drives SocketClient
 * directly with a recording Handler to check which attempt may report failure or loss.
 */
package dalrinia.example.yf_wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.example.yf_link.TestApp;

@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void connectsThroughTheSettingsScreenExchangesFramesAndStops() throws Exception {
		MainActivity main = TestApp.start(MainActivity.TYPE_WIFI).get();
		// Wi-Fi is not up yet, so connect goes to WifiErrorActivity, whose button opens the system
		// Wi-Fi settings and closes the prompt.
		shadowOf(main).clickMenuItem(R.id.action_connect);
		Intent error = shadowOf(main).getNextStartedActivity();
		assertEquals(WifiErrorActivity.class.getName(), error.getComponent().getClassName());
		WifiErrorActivity prompt = Robolectric.buildActivity(WifiErrorActivity.class, error).setup().get();
		prompt.findViewById(R.id.buttonWifiSet).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(prompt).getNextStartedActivity().getAction());
		assertTrue(prompt.isFinishing());

		// With Wi-Fi up, the same menu item now opens WifiSetActivity for a result.
		TestApp.wifiUp();
		try (ServerSocket server = new ServerSocket(0)) {
			shadowOf(main).clickMenuItem(R.id.action_connect);
			Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
			WifiSetActivity set = Robolectric.buildActivity(WifiSetActivity.class, ask).setup().get();
			((EditText) set.findViewById(R.id.editIP)).setText("127.0.0.1");
			((EditText) set.findViewById(R.id.editPort)).setText(String.valueOf(server.getLocalPort()));
			set.findViewById(R.id.buttonConnect).performClick();
			shadowOf(main).receiveResult(ask, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
			server.setSoTimeout(5000);
			try (Socket robot = server.accept()) {
				// The label switches to the connected text once the client's connect reaches the
				// main thread.
				TestApp.waitFor(() -> text(main, R.id.action_connect).equals("断开"));
				main.findViewById(R.id.button_link_2).performClick();
				byte[] frame = new byte[7];
				new DataInputStream(robot.getInputStream()).readFully(frame);
				// Length 1, command 101, one data byte 2; checksum 1^101^2 = 100^2 = 102.
				assertArrayEquals(new byte[] { '$', 'M', '>', 1, 101, 2, 1 ^ 101 ^ 2 }, frame);

				OutputStream out = robot.getOutputStream();
				// Length 2, command 106, data 25 and 60; checksum 2^106 = 104, 104^25 = 113,
				// 113^60 = 77. The screen shows 25℃ and 60%.
				out.write(new byte[] { '$', 'M', '>', 2, 106, 25, 60, 2 ^ 106 ^ 25 ^ 60 });
				TestApp.waitFor(() -> text(main, R.id.text_dht_t_val).equals("25℃"));
				assertEquals("60%", text(main, R.id.text_dht_h_val));
				// Checksum 0 does not match the bytes.
				out.write(new byte[] { '$', 'M', '>', 2, 106, 30, 40, 0 });
				out.write(new byte[] { '$', 'M', '>', 2, 106, 101, 40, 2 ^ 106 ^ 101 ^ 40 });
				// Either the bad checksum or the reading of 101 brings the failure toast, and
				// neither changes the shown values.
				TestApp.waitFor(() -> "获取失败！".equals(ShadowToast.getTextOfLatestToast()));
				assertEquals("25℃", text(main, R.id.text_dht_t_val));
				assertEquals("60%", text(main, R.id.text_dht_h_val));
				// Two frames read before the screen handles the first: each keeps its own bytes.
				out.write(new byte[] { '$', 'M', '>', 2, 106, 30, 40, 2 ^ 106 ^ 30 ^ 40,
						'$', 'M', '>', 2, 106, 101, 40, 2 ^ 106 ^ 101 ^ 40 });
				// Gives the reader thread time to take in both frames before waitFor lets the main
				// looper handle them.
				Thread.sleep(200);
				// 30℃ appears only if the first frame kept its own bytes; had the second frame's
				// bytes replaced them, 101 would be handled twice instead.
				TestApp.waitFor(() -> text(main, R.id.text_dht_t_val).equals("30℃"));

				shadowOf(main).clickMenuItem(R.id.action_connect);
				TestApp.waitFor(() -> text(main, R.id.action_connect).equals("连接"));
				// -1 means the app closed its end of the socket when the user disconnected.
				assertEquals(-1, robot.getInputStream().read());
			}
		}
		// The address typed into the form is stored as TCP_IP.
		assertEquals("127.0.0.1", TestApp.prefs().getString(MainActivity.TCP_IP, null));
	}

	@Test
	public void settingsScreenKeepsAnAddressPerProtocolAndEveryWayOutReturnsPortZero() {
		TestApp.start(MainActivity.TYPE_WIFI);
		TestApp.prefs().edit().putString(MainActivity.UorT, "UDP").commit();
		WifiSetActivity set = Robolectric.buildActivity(WifiSetActivity.class).setup().get();
		Spinner protocol = set.findViewById(R.id.spinnerUorT);
		EditText ip = set.findViewById(R.id.editIP);
		EditText port = set.findViewById(R.id.editPort);
		// The stored protocol UDP is preselected, with its own default address and port.
		assertEquals("UDP", protocol.getSelectedItem());
		assertEquals("192.168.4.1", ip.getText().toString());
		assertEquals("5050", port.getText().toString());
		// Position 0 is TCP, which loads TCP's own address and port in place of the UDP ones.
		protocol.setSelection(0);
		TestApp.idle();
		assertEquals("192.168.0.1", ip.getText().toString());
		assertEquals("5000", port.getText().toString());
		// With an empty port, connect neither closes the form nor changes the stored port.
		port.setText("");
		set.findViewById(R.id.buttonConnect).performClick();
		assertFalse(set.isFinishing());
		assertEquals(5000, TestApp.prefs().getInt(MainActivity.TCP_PORT, 0));
		set.findViewById(R.id.buttonCancel).performClick();
		// Cancel, back and an outside touch each finish with port 0 in the result.
		assertEquals(0, shadowOf(set).getResultIntent().getIntExtra("wifiset_port", -1));

		WifiSetActivity back = Robolectric.buildActivity(WifiSetActivity.class).setup().get();
		assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, shadowOf(back).getResultIntent().getIntExtra("wifiset_port", -1));
		WifiSetActivity outside = Robolectric.buildActivity(WifiSetActivity.class).setup().get();
		outside.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -200, -200, 0));
		assertTrue(outside.isFinishing());
		assertEquals(0, shadowOf(outside).getResultIntent().getIntExtra("wifiset_port", -1));
	}

	/** An attempt that a newer connect replaced, and a link the user stopped, report neither failure nor loss. */
	@Test
	public void onlyTheCurrentAttemptOrLinkReportsFailureOrLoss() throws Exception {
		// Records each message's what on the main looper, in arrival order.
		List<Integer> told = new ArrayList<>();
		SocketClient client = new SocketClient(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message m) {
						told.add(m.what);
					}
				});
		InetAddress lo = InetAddress.getLoopbackAddress();
		// The busy robot's queue is full, so an attempt on it stays connecting.
		try (ServerSocket busy = new ServerSocket(0, 1, lo);
				Socket q1 = new Socket(lo, busy.getLocalPort());
				Socket q2 = new Socket(lo, busy.getLocalPort());
				ServerSocket server = new ServerSocket(0, 1, lo)) {
			// This attempt hangs on the full queue; the next connect replaces it.
			client.connect(lo.getHostAddress(), busy.getLocalPort());
			client.connect(lo.getHostAddress(), server.getLocalPort());
			server.setSoTimeout(5000);
			try (Socket robot = server.accept()) {
				// The name message shows the newer link is up.
				TestApp.waitFor(() -> told.contains(MainActivity.MESSAGE_WIFI_TCP_NAME));
				client.stop();
				// Leaves the hung attempt and the stopped reader time to post any failure or loss,
				// then idle delivers it.
				Thread.sleep(200);
				TestApp.idle();
				assertFalse(told.contains(MainActivity.MESSAGE_WIFI_TOAST));
				assertFalse(told.contains(MainActivity.MESSAGE_WIFI_TOAST_CLOSE));
				// After stop the client reports no state, even with the replaced attempt possibly
				// still pending.
				assertEquals(SocketClient.WIFI_STATE_NONE, client.getState());
			}
		}
	}

	@Test
	public void wifiScreenSendsToTheErrorPromptWithoutWifiAndItsConnectItemOpensTheSettings() {
		TestApp.start(MainActivity.TYPE_WIFI);
		// Wi-Fi is never set up in this test, so WifiActivity sends the user to the error prompt
		// at once.
		WifiActivity wifi = Robolectric.buildActivity(WifiActivity.class).setup().get();
		assertEquals(WifiErrorActivity.class.getName(),
				shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
		// The connect item here opens WifiSetActivity directly, without checking Wi-Fi first.
		shadowOf(wifi).clickMenuItem(R.id.action_connect);
		assertEquals(WifiSetActivity.class.getName(),
				shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
	}
}
