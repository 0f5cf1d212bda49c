/*
 * Drives the Car tab of an app linked over Wi-Fi to a loopback server that plays the robot, and
 * checks each three-byte payload that TestApp.nextFrame takes off the socket. Setup registers a
 * shadow accelerometer, links, switches to the Car tab and looks up the two rocker views. The
 * tests then feed finger events through touch and sensor readings through tilt, and read where
 * each handle is drawn through handle. Frames are read strictly in order, so a step that should
 * send nothing is proven by the next frame read being the one that follows it.
 */
package dalrinia.example.yf_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.example.yf_link.TestApp;

/** J7: the Car tab's sticks, tilt control and maximise box, over a link to a robot the test plays. */
@RunWith(RobolectricTestRunner.class)
public class CarTabTest {
	private ActivityController<MainActivity> app;
	private MainActivity main;
	private ServerSocket server;
	private DataInputStream robot;
	private SensorManager sensors;
	private Sensor accel;
	private View throttle, direction;

	@Before
	public void carTab() throws Exception {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		main = app.get();
		sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// tilt() below sends events for this sensor to whatever listeners the shadow manager
		// holds.
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accel);
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket s = TestApp.linkWifi(main, server);
		// A frame that never comes fails the read after five seconds instead of hanging the test.
		s.setSoTimeout(5000);
		robot = new DataInputStream(s.getInputStream());
		main.findViewById(R.id.tab_rb_conCar).performClick();
		// Idling lets the tab switch finish, so the rocker views exist for the lookups below.
		TestApp.idle();
		throttle = main.findViewById(R.id.rocker_throttle);
		direction = main.findViewById(R.id.rocker_direction);
	}

	@After
	public void unlink() throws IOException {
		app.pause().stop().destroy();
		server.close();
	}

	/**
	 * Payload as nextFrame returns it: command 112, then throttle and direction; the casts turn
	 * 128 and 255 into the signed bytes -128 and -1 that the comparison sees.
	 */
	private static byte[] car(int throttle, int direction) {
		return new byte[] { 112, (byte) throttle, (byte) direction };
	}

	/** A finger event at (dx, dy) from the stick's centre. */
	private static void touch(View v, int action, double dx, double dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (float) (v.getWidth() / 2.0 + dx),
				(float) (v.getHeight() / 2.0 + dy), 0));
	}

	/** Where the stick draws its handle, the picture drawn last: its centre's offset from the stick's centre. */
	private static PointF handle(View v) {
		PointF at = new PointF();
		// Each drawBitmap call with a destination rectangle overwrites at, so the offset returned
		// belongs to the last bitmap drawn.
		v.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				at.set(dst.centerX() - v.getWidth() / 2f, dst.centerY() - v.getHeight() / 2f);
			}
		});
		return at;
	}

	private void tilt(float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { x, y, 9.8f }).build());
	}

	@Test
	public void sticksSendEachNewPairAndMaximiseHidesTheBars() throws Exception {
		touch(throttle, MotionEvent.ACTION_DOWN, 0, 0);
		// A pull a full width to the right runs past the rim; the stick clamps it, reading
		// throttle 0 with direction still centred at 128.
		touch(throttle, MotionEvent.ACTION_MOVE, throttle.getWidth(), 0);
		assertArrayEquals(car(0, 128), TestApp.nextFrame(robot));
		float end = handle(throttle).x;
		// The clamped handle sits right of centre but inside the view's half width.
		assertTrue(end > 0 && end < throttle.getWidth() / 2f);
		// Halfway to the end is half the scale; a vertical pull moves the throttle nowhere.
		touch(throttle, MotionEvent.ACTION_MOVE, end / 2, -throttle.getHeight());
		byte[] half = TestApp.nextFrame(robot);
		assertEquals(64, half[1], 2);
		assertEquals((byte) 128, half[2]);
		assertEquals(0, handle(throttle).y, 1);
		touch(throttle, MotionEvent.ACTION_UP, end / 2, 0);
		// Releasing springs the stick back to centre and sends 128, 128.
		assertArrayEquals(car(128, 128), TestApp.nextFrame(robot));
		assertEquals(0, handle(throttle).x, 1);

		// A tap reports the centre again: the same pair is not sent twice.
		touch(direction, MotionEvent.ACTION_DOWN, 0, 0);
		touch(direction, MotionEvent.ACTION_UP, 0, 0);
		touch(direction, MotionEvent.ACTION_DOWN, 0, 0);
		touch(direction, MotionEvent.ACTION_MOVE, 0, -direction.getHeight());
		// This is the first direction frame read, so the tap's centre pair was never sent; an
		// upward pull reads 255.
		assertArrayEquals(car(128, 255), TestApp.nextFrame(robot));
		touch(direction, MotionEvent.ACTION_UP, 0, 0);
		assertArrayEquals(car(128, 128), TestApp.nextFrame(robot));

		View tabs = main.findViewById(R.id.tabs_rg_control);
		// Maximise hides the action bar and the tab strip; a second click brings both back.
		main.findViewById(R.id.checkBox_max_size).performClick();
		TestApp.idle();
		assertFalse(main.getActionBar().isShowing());
		assertEquals(View.GONE, tabs.getVisibility());
		main.findViewById(R.id.checkBox_max_size).performClick();
		TestApp.idle();
		assertTrue(main.getActionBar().isShowing());
		assertEquals(View.VISIBLE, tabs.getVisibility());
	}

	@Test
	public void tiltSendsItsClampedMapWithADeadZoneAndMovesTheSticks() throws Exception {
		main.findViewById(R.id.checkBox_gravity).performClick();
		// Positive x reads full throttle 255 and negative y direction 0, both at the ends of the
		// scale.
		tilt(7, -7);
		assertArrayEquals(car(255, 0), TestApp.nextFrame(robot));
		PointF t = handle(throttle), d = handle(direction);
		// Tilt moves each handle along its own axis only: the throttle's to the left, the
		// direction's down.
		assertTrue(t.x < 0 && d.y > 0);
		assertEquals(0, t.y, 1);
		assertEquals(0, d.x, 1);
		tilt(3, 0);
		// An x of 3 gives 191, 63 above centre, and puts the throttle handle halfway to where full
		// tilt put it.
		assertArrayEquals(car(191, 128), TestApp.nextFrame(robot));
		assertEquals(t.x / 2, handle(throttle).x, 1);
		assertEquals(0, handle(direction).y, 1);
		// The dead zone ends at 148; a small tilt is level, and level again sends nothing.
		tilt(0.95f, 0);
		assertArrayEquals(car(148, 128), TestApp.nextFrame(robot));
		tilt(0.5f, -0.8f);
		assertArrayEquals(car(128, 128), TestApp.nextFrame(robot));
		// Level after level keeps the pair at 128, 128, so no frame goes out.
		tilt(-0.5f, 0.8f);
		// While tilt drives the car the sticks send nothing.
		touch(throttle, MotionEvent.ACTION_DOWN, 0, 0);
		touch(throttle, MotionEvent.ACTION_MOVE, throttle.getWidth(), 0);
		touch(throttle, MotionEvent.ACTION_UP, 0, 0);

		// Turning tilt off recentres both handles.
		main.findViewById(R.id.checkBox_gravity).performClick();
		assertEquals(0, handle(throttle).x, 1);
		assertEquals(0, handle(direction).y, 1);
		// With tilt off this reading sends nothing: the next frame read is the stick's 0, 128,
		// which also shows the stick pull made while tilt was on sent nothing.
		tilt(7, 7);
		touch(throttle, MotionEvent.ACTION_DOWN, 0, 0);
		touch(throttle, MotionEvent.ACTION_MOVE, throttle.getWidth(), 0);
		assertArrayEquals(car(0, 128), TestApp.nextFrame(robot));
	}
}
