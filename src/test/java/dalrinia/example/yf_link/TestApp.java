package dalrinia.example.yf_link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the app as a returning user does, and waits on what the devices answer. */
public final class TestApp {
	private TestApp() {
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	/** A later launch: the first one wrote the defaults and the user chose this type for good. */
	public static ActivityController<MainActivity> start(int type) {
		prefs().edit().putInt("count", 1).commit();
		MainActivity.mSharedPref = prefs();
		MainActivity.InitAllPreference();
		prefs().edit().putBoolean(MainActivity.NO_TIP, true).putInt(MainActivity.TYPE_SEL, type).commit();
		return launch();
	}

	public static ActivityController<MainActivity> launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("dalrinia.example.yf_link");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		idle();
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** The phone is on a Wi-Fi network. */
	public static void wifiUp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Connects a Wi-Fi typed app to the robot played by the server, as WifiSetActivity answers. */
	public static Socket linkWifi(MainActivity main, ServerSocket server) throws Exception {
		wifiUp();
		shadowOf(main).clickMenuItem(R.id.action_connect);
		Intent wifiSet = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(wifiSet, 0, new Intent().putExtra("wifiset_ip", "127.0.0.1")
				.putExtra("wifiset_port", server.getLocalPort()));
		server.setSoTimeout(5000);
		Socket robot = server.accept();
		TextView label = main.findViewById(R.id.action_connect);
		waitFor(() -> main.getString(R.string.action_connect_d).contentEquals(label.getText()));
		return robot;
	}

	/** The payload of the next frame the robot gets, header and checksum checked. */
	public static byte[] nextFrame(DataInputStream robot) throws IOException {
		byte[] head = new byte[4];
		robot.readFully(head);
		assertArrayEquals(new byte[] { '$', 'M', '>' }, java.util.Arrays.copyOf(head, 3));
		byte[] payload = new byte[head[3] + 1];
		robot.readFully(payload);
		byte sum = head[3];
		for (byte b : payload) {
			sum ^= b;
		}
		assertEquals(sum, robot.readByte());
		return payload;
	}
}
