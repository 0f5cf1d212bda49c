package dalrinia.example.yf_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.example.yf_link.TestApp;

/** J5's colour part: the wheel and bar on the Link tab, and the colour modes that lock the wheel. */
@RunWith(RobolectricTestRunner.class)
public class LinkColourTest {
	private ActivityController<MainActivity> app;
	private MainActivity main;
	private ServerSocket server;
	private DataInputStream robot;
	private ColorPicker picker;

	@Before
	public void link() throws Exception {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		main = app.get();
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket s = TestApp.linkWifi(main, server);
		s.setSoTimeout(5000);
		robot = new DataInputStream(s.getInputStream());
		picker = main.findViewById(R.id.picker);
	}

	@After
	public void unlink() throws IOException {
		app.pause().stop().destroy();
		server.close();
	}

	/** A finger down and up at (x, y), then the 1 ms ControlLink waits before it sends. */
	private static void tap(View v, double x, double y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
	}

	/** A tap on the ring of the wheel, at the hue's angle clockwise from three o'clock. */
	private void tapWheel(double hue) {
		double a = Math.toRadians(hue), r = picker.getWidth() * 0.4;
		tap(picker, picker.getWidth() / 2.0 + r * Math.cos(a), picker.getHeight() / 2.0 + r * Math.sin(a));
	}

	@Test
	public void wheelAndBarSendTheColourThePickerReports() throws Exception {
		tapWheel(120);
		assertEquals(Color.GREEN, picker.getColor());
		assertArrayEquals(new byte[] { 100, 0, 0, (byte) 255, 0 }, TestApp.nextFrame(robot));

		// The bar's right end is value 0, its middle the wheel's pure hue again.
		View bar = main.findViewById(R.id.svbar);
		tap(bar, bar.getWidth(), bar.getHeight() / 2.0);
		assertEquals(Color.BLACK, picker.getColor());
		assertArrayEquals(new byte[] { 100, 0, 0, 0, 0 }, TestApp.nextFrame(robot));
		tap(bar, bar.getWidth() / 2.0, bar.getHeight() / 2.0);
		assertArrayEquals(new byte[] { 100, 0, 0, (byte) 255, 0 }, TestApp.nextFrame(robot));
		// The centre of the wheel is not the ring: a tap there changes nothing.
		tap(picker, picker.getWidth() / 2.0, picker.getHeight() / 2.0);
		assertEquals(Color.GREEN, picker.getColor());
	}

	@Test
	public void modesOneToSevenLockTheWheelAndModeZeroFreesIt() throws Exception {
		int[] modes = { R.id.radio_col1, R.id.radio_col2, R.id.radio_col3, R.id.radio_col4,
				R.id.radio_col5, R.id.radio_col6, R.id.radio_col7 };
		for (int i = 0; i < modes.length; i++) {
			main.findViewById(modes[i]).performClick();
			assertArrayEquals(new byte[] { 100, (byte) (i + 1) }, TestApp.nextFrame(robot));
			tapWheel(240);
			assertEquals(Color.RED, picker.getColor());
		}
		// Nothing went out for the locked taps: the next frame is mode 0's.
		main.findViewById(R.id.radio_col0).performClick();
		assertArrayEquals(new byte[] { 100, 0 }, TestApp.nextFrame(robot));
		tapWheel(240);
		assertArrayEquals(new byte[] { 100, 0, 0, 0, (byte) 255 }, TestApp.nextFrame(robot));
	}
}
