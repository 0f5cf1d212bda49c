/*
 * Exercises the Link, Car and PID control tabs and their settings screens under Robolectric, some
 * tests against a Wi-Fi link to a server socket the test plays as the robot. Link frames are read
 * raw: '$', 'M', '>', a data length, a command code, that many data bytes, and an XOR of length,
 * code and data. Settings tests build each screen from the intent the previous one started, edit
 * its fields, and check the shared preferences that TestApp.prefs() returns. tearDown closes only
 * what a test created, since several tests never open a server.
 */
package dalrinia.example.yf_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.example.yf_link.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ControlTabsTest {
	/**
	 * Both stay null in a test that never links or starts, which tearDown checks for.
	 */
	private ServerSocket server;
	private ActivityController<MainActivity> app;

	@After
	public void tearDown() throws Exception {
		if (app != null) {
			app.pause().stop().destroy();
		}
		if (server != null) {
			server.close();
		}
	}

	/** The app linked over Wi-Fi to a robot played by this test; returns what the robot reads. */
	private DataInputStream linkedRobot() throws Exception {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		// Port 0 lets the system pick a free port; linkWifi hands that port to the app.
		server = new ServerSocket(0);
		Socket robot = TestApp.linkWifi(app.get(), server);
		return new DataInputStream(robot.getInputStream());
	}

	/**
	 * Reads exactly n raw bytes, header and checksum included; any unexpected earlier byte would
	 * shift them and fail the comparison.
	 */
	private static byte[] read(DataInputStream robot, int n) throws Exception {
		byte[] got = new byte[n];
		robot.readFully(got);
		return got;
	}

	/**
	 * Presses a button of the latest alert dialog, then idles so its handler runs before the next
	 * check.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		TestApp.idle();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void linkTabControlsSendTheirFramesWithTheStoredCodes() throws Exception {
		DataInputStream robot = linkedRobot();
		MainActivity main = app.get();
		main.findViewById(R.id.button_link_3).performClick();
		// Button 3 sends code 101 with data byte 3: length 1, checksum 1 ^ 101 ^ 3.
		assertArrayEquals(new byte[] { '$', 'M', '>', 1, 101, 3, 1 ^ 101 ^ 3 }, read(robot, 7));
		// The LED switch sends the code stored here, 50, with data 1 for on.
		TestApp.prefs().edit().putInt("yf_link_led_value", 50).commit();
		((Switch) main.findViewById(R.id.switch_btn_led)).setChecked(true);
		assertArrayEquals(new byte[] { '$', 'M', '>', 1, 50, 1, 1 ^ 50 ^ 1 }, read(robot, 7));
		((Switch) main.findViewById(R.id.switch_btn_relay)).setChecked(true);
		((Switch) main.findViewById(R.id.switch_btn_relay)).setChecked(false);
		// Relay on then off gives two frames on code 104 with data 1 then 0; the first checksum, 1
		// ^ 104 ^ 1, comes to 104, the second is 1 ^ 104.
		assertArrayEquals(new byte[] { '$', 'M', '>', 1, 104, 1, 104, '$', 'M', '>', 1, 104, 0, 1 ^ 104 },
				read(robot, 14));
		main.findViewById(R.id.btn_get_dht).performClick();
		// A length of 0 carries no data, so the checksum is the code 106 alone.
		assertArrayEquals(new byte[] { '$', 'M', '>', 0, 106, 106 }, read(robot, 6));
		((EditText) main.findViewById(R.id.editText_lcd)).setText("Hi");
		main.findViewById(R.id.button_lcd).performClick();
		// The LCD frame's data is the text's bytes, here two, each folded into the checksum.
		assertArrayEquals(new byte[] { '$', 'M', '>', 2, 107, 'H', 'i', 2 ^ 107 ^ 'H' ^ 'i' }, read(robot, 8));
	}

	@Test
	public void framesAreRefusedWhileNoLinkIsUp() {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		// Without a link, a button press gives a toast instead of a frame.
		app.get().findViewById(R.id.button_link_0).performClick();
		assertEquals("没有连接到一个设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkSettingsRowsSaveNameAndValueAndTheTabShowsThem() {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		MainActivity main = app.get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent open = shadowOf(main).getNextStartedActivity();
		ControlLink_Set settings = Robolectric.buildActivity(ControlLink_Set.class, open).setup().get();
		ListView rows = settings.findViewById(R.id.list_link_set);
		assertEquals(8, rows.getCount());

		rows.performItemClick(null, 2, 2);
		PrefSetting led = Robolectric.buildActivity(PrefSetting.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		assertEquals("LED", ((EditText) led.findViewById(R.id.edit_pref_name)).getText().toString());
		((EditText) led.findViewById(R.id.edit_pref_name)).setText("灯");
		((EditText) led.findViewById(R.id.edit_pref_value)).setText("");
		// An empty value is refused: the screen stays open and the name typed beside it is not
		// saved either.
		led.findViewById(R.id.btn_pref_ok).performClick();
		assertFalse(led.isFinishing());
		assertEquals("LED", TestApp.prefs().getString("yf_link_led_name", null));
		((EditText) led.findViewById(R.id.edit_pref_value)).setText("50");
		led.findViewById(R.id.btn_pref_ok).performClick();
		assertEquals(50, TestApp.prefs().getInt("yf_link_led_value", 0));

		rows.performItemClick(null, 0, 0);
		PrefSetting colour = Robolectric.buildActivity(PrefSetting.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		// Row 0 has a value only, showing the 100 that start's defaults wrote.
		assertFalse(colour.findViewById(R.id.edit_pref_name).isEnabled());
		assertEquals("100", ((EditText) colour.findViewById(R.id.edit_pref_value)).getText().toString());

		rows.performItemClick(null, 1, 1);
		PrefSetting_LinkBtn bar = Robolectric.buildActivity(PrefSetting_LinkBtn.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		((EditText) bar.findViewById(R.id.edit_pref_btn4)).setText("跳");
		((EditText) bar.findViewById(R.id.edit_pref_value)).setText("");
		// The button-bar screen also refuses an empty value and keeps the old btn4 label.
		bar.findViewById(R.id.btn_pref_ok).performClick();
		assertFalse(bar.isFinishing());
		assertEquals("btn4", TestApp.prefs().getString("yf_link_btn4_name", null));
		((EditText) bar.findViewById(R.id.edit_pref_value)).setText("90");
		bar.findViewById(R.id.btn_pref_ok).performClick();
		assertEquals(90, TestApp.prefs().getInt("yf_link_btnbar_value", 0));

		// After a pause and resume the Link tab shows the saved names.
		app.pause().resume();
		assertEquals("灯", text(main, R.id.text_led));
		assertEquals("跳", text(main, R.id.button_link_4));

		settings.findViewById(R.id.btn_pref_init).performClick();
		// Init asks first: the negative answer leaves the LED value at 50, while the positive one
		// restores 102 and the btn4 label.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(50, TestApp.prefs().getInt("yf_link_led_value", 0));
		settings.findViewById(R.id.btn_pref_init).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(102, TestApp.prefs().getInt("yf_link_led_value", 0));
		assertEquals("btn4", TestApp.prefs().getString("yf_link_btn4_name", null));
	}

	@Test
	public void carSettingsEditTheJoystickCodeAndInitAllRestoresEveryDefault() {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		MainActivity main = app.get();
		((RadioButton) main.findViewById(R.id.tab_rb_conCar)).setChecked(true);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// With the Car tab checked, the settings menu opens the car settings screen.
		ControlCar_Set settings = Robolectric.buildActivity(ControlCar_Set.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((ListView) settings.findViewById(R.id.list_car_set)).performItemClick(null, 0, 0);
		PrefSetting code = Robolectric.buildActivity(PrefSetting.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		assertFalse(code.findViewById(R.id.edit_pref_name).isEnabled());
		((EditText) code.findViewById(R.id.edit_pref_value)).setText("120");
		code.findViewById(R.id.btn_pref_ok).performClick();
		assertEquals(120, TestApp.prefs().getInt(MainActivity.YF_CAR_NAME, 0));

		// Plain init restores the car code 112 but leaves the port set here at 7; init all also
		// resets the port to 5000.
		TestApp.prefs().edit().putInt(MainActivity.TCP_PORT, 7).commit();
		settings.findViewById(R.id.btn_pref_init).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(112, TestApp.prefs().getInt(MainActivity.YF_CAR_NAME, 0));
		assertEquals(7, TestApp.prefs().getInt(MainActivity.TCP_PORT, 0));
		settings.findViewById(R.id.btn_pref_init_all).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(5000, TestApp.prefs().getInt(MainActivity.TCP_PORT, 0));
	}

	@Test
	public void pidSendsTheCheckedValuesAsOneLineAndNothingWhenNoneIsChecked() throws Exception {
		DataInputStream robot = linkedRobot();
		MainActivity main = app.get();
		((RadioButton) main.findViewById(R.id.tab_rb_conPID)).setChecked(true);
		CheckBox p = main.findViewById(R.id.checkBox_pid_p);
		CheckBox d = main.findViewById(R.id.checkBox_pid_d);
		p.setChecked(true);
		d.setChecked(true);
		// Checking a box enables its seek bar.
		assertTrue(main.findViewById(R.id.seekBar_pid_p).isEnabled());
		((SeekBar) main.findViewById(R.id.seekBar_pid_p)).setProgress(10);
		((SeekBar) main.findViewById(R.id.seekBar_pid_d)).setProgress(5);
		((SeekBar) main.findViewById(R.id.seekBar_pid_ki)).setProgress(9);
		assertEquals("10", text(main, R.id.tv_pid_p_c));
		main.findViewById(R.id.button_pid_send).performClick();
		// The line is S, then each checked value followed by a comma, then CR LF: eight bytes for
		// P 10 and D 5.
		assertEquals("S10,5,\r\n", new String(read(robot, 8)));

		p.setChecked(false);
		d.setChecked(false);
		// With no box checked nothing is sent: the next bytes read are ki's line.
		main.findViewById(R.id.button_pid_send).performClick();
		((CheckBox) main.findViewById(R.id.checkBox_pid_ki)).setChecked(true);
		main.findViewById(R.id.button_pid_send).performClick();
		assertEquals("S9,\r\n", new String(read(robot, 5)));
	}

	@Test
	public void btnAndSerFragmentsShowTheirViewsInTheTabContainer() {
		app = TestApp.start(MainActivity.TYPE_WIFI);
		MainActivity main = app.get();
		Fragment[] tabs = { new ControlBtn(), new ControlSer() };
		String[] texts = { main.getString(R.string.con_btn_text), main.getString(R.string.con_ser_text) };
		for (int i = 0; i < tabs.length; i++) {
			// Each fragment goes straight into the tab container; its view's first child must be a
			// shown label carrying that tab's text.
			main.getSupportFragmentManager().beginTransaction().add(R.id.tabcontent, tabs[i]).commitNow();
			TextView label = (TextView) ((ViewGroup) tabs[i].getView()).getChildAt(0);
			assertTrue(label.isShown());
			assertEquals(texts[i], label.getText().toString());
		}
	}
}
