/*
 * Robolectric tests that start MainActivity through TestApp, with SharedPreferences seeded
 * beforehand to choose a first or later launch, then read the stored values and views back to
 * check what a launch writes and restores. They cover the TypeSel picker, whose result the test
 * passes back by hand with receiveResult, along with tab switching, the type menu while a Wi-Fi
 * link is up, and the two exit paths. The exit tests install a SecurityManager whose checkExit
 * throws, so System.exit becomes a catchable exception instead of ending the test JVM.
 */
package dalrinia.example.yf_link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstLaunchWritesEveryDefaultAndAsksForTheType() {
		// Empty preferences make this a first launch: the activity raises count to 1 and writes
		// every default, and with NO_TIP unset it starts TypeSel for a result.
		MainActivity main = TestApp.launch().get();
		SharedPreferences p = TestApp.prefs();
		assertEquals(1, p.getInt("count", 0));
		assertEquals("TCP", p.getString(MainActivity.UorT, null));
		assertEquals(5000, p.getInt(MainActivity.TCP_PORT, 0));
		assertEquals(106, p.getInt("yf_link_dht_value", 0));
		assertEquals("btn4", p.getString("yf_link_btn4_name", null));
		assertEquals(112, p.getInt(MainActivity.YF_CAR_NAME, 0));
		assertEquals(TypeSel.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The Link tab is checked by default, so its colour picker is on screen.
		RadioGroup tabs = main.findViewById(R.id.tabs_rg_control);
		assertEquals(4, tabs.getChildCount());
		assertEquals(R.id.tab_rb_conLink, tabs.getCheckedRadioButtonId());
		assertTrue(main.findViewById(R.id.picker).isShown());
	}

	@Test
	public void laterLaunchKeepsTheSettingsAndRestoresTypeAndTab() {
		// Setting count to 1 makes this a later launch, and NO_TIP suppresses the picker; the
		// stored type BT2 should appear as the subtitle "BT2.0".
		TestApp.prefs().edit().putInt("count", 1).putBoolean(MainActivity.NO_TIP, true)
				.putInt(MainActivity.TYPE_SEL, MainActivity.TYPE_BT2).putInt(MainActivity.YF_CAR_NAME, 7)
				.putInt(MainActivity.TAB_SEL, MainActivity.TAB_PID).commit();
		MainActivity main = TestApp.launch().get();
		assertEquals(2, TestApp.prefs().getInt("count", 0));
		// YF_CAR_NAME keeps 7 and TCP_IP stays absent, which shows the defaults pass did not run
		// again and overwrite anything.
		assertEquals(7, TestApp.prefs().getInt(MainActivity.YF_CAR_NAME, 0));
		assertFalse(TestApp.prefs().contains(MainActivity.TCP_IP));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("BT2.0", main.getActionBar().getSubtitle());
		assertTrue(((RadioButton) main.findViewById(R.id.tab_rb_conPID)).isChecked());
		assertTrue(main.findViewById(R.id.button_pid_send).isShown());
	}

	@Test
	public void savedTabPastTheLastIsClampedToTheCubeTab() {
		// Two separate commits; the second adds what makes this a later launch with no picker.
		// TYPE_SEL is never stored, so the subtitle shows the fallback type, WIFI.
		TestApp.prefs().edit().putInt(MainActivity.TAB_SEL, MainActivity.TAB_CUBE).commit();
		TestApp.prefs().edit().putInt("count", 1).putBoolean(MainActivity.NO_TIP, true).commit();
		MainActivity main = TestApp.launch().get();
		assertTrue(((RadioButton) main.findViewById(R.id.tab_rb_conCube)).isChecked());
		assertEquals("WIFI", main.getActionBar().getSubtitle());
	}

	@Test
	public void typePickerStoresTheRowAndItsBox() {
		MainActivity main = TestApp.launch().get();
		// With NO_TIP unset, the launch left TypeSel pending as a started-for-result intent, and
		// the test builds TypeSel from that same intent.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		TypeSel sel = Robolectric.buildActivity(TypeSel.class, pick).setup().get();
		((CheckBox) sel.findViewById(R.id.type_checkBox)).setChecked(true);
		// Ticking the box stores NO_TIP at once, before any row is chosen.
		assertTrue(TestApp.prefs().getBoolean(MainActivity.NO_TIP, false));
		ListView rows = sel.findViewById(R.id.list_type_options);
		assertEquals("BT4.0", rows.getItemAtPosition(2));
		// Row 1 is the BT2.0 row, as the stored TYPE_BT2 and the subtitle below confirm; a row
		// click finishes the picker.
		rows.performItemClick(null, 1, 1);
		assertTrue(sel.isFinishing());
		// Robolectric does not route a finished activity's result back on its own, so it is handed
		// to the main activity here.
		shadowOf(main).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals(MainActivity.TYPE_BT2, TestApp.prefs().getInt(MainActivity.TYPE_SEL, 0));
		assertEquals("BT2.0", main.getActionBar().getSubtitle());
	}

	@Test
	public void dismissingThePickerReturnsTheStoredType() {
		TestApp.start(MainActivity.TYPE_BT4);
		// Built without an intent, TypeSel still answers with the type already stored by start.
		TypeSel back = Robolectric.buildActivity(TypeSel.class).setup().get();
		assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		// Back returns RESULT_OK with the stored type in the type_sel extra, here 3.
		assertEquals(3, shadowOf(back).getResultIntent().getIntExtra("type_sel", 0));
		TypeSel outside = Robolectric.buildActivity(TypeSel.class).setup().get();
		// A touch at (-200, -200) lies outside the window and closes the picker the same way back
		// does.
		outside.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -200, -200, 0));
		assertTrue(outside.isFinishing());
		assertEquals(3, shadowOf(outside).getResultIntent().getIntExtra("type_sel", 0));
	}

	@Test
	public void tabsSwitchSaveTheTabAndShowSmartConfigOnlyOnTheLinkTab() {
		MainActivity main = TestApp.start(MainActivity.TYPE_WIFI).get();
		assertTrue(smartConfigShown(main));
		((RadioButton) main.findViewById(R.id.tab_rb_conCar)).setChecked(true);
		// Idling runs the posted work that stores TAB_SEL and rebuilds the menu.
		TestApp.idle();
		assertEquals(MainActivity.TAB_CAR, TestApp.prefs().getInt(MainActivity.TAB_SEL, -1));
		assertTrue(main.findViewById(R.id.checkBox_gravity).isShown());
		assertFalse(main.findViewById(R.id.picker).isShown());
		assertFalse(smartConfigShown(main));
		((RadioButton) main.findViewById(R.id.tab_rb_conCube)).setChecked(true);
		// fragments index 3 belongs to the cube tab; checking its button makes that fragment's
		// view visible.
		assertTrue(main.fragments.get(3).getView().isShown());
		((RadioButton) main.findViewById(R.id.tab_rb_conLink)).setChecked(true);
		TestApp.idle();
		assertEquals(MainActivity.TAB_LINK, TestApp.prefs().getInt(MainActivity.TAB_SEL, -1));
		assertTrue(main.findViewById(R.id.picker).isShown());
		assertTrue(smartConfigShown(main));
	}

	@Test
	public void typeMenuIsRefusedWhileTheLinkIsUp() throws Exception {
		MainActivity main = TestApp.start(MainActivity.TYPE_WIFI).get();
		try (ServerSocket server = new ServerSocket(0); Socket robot = TestApp.linkWifi(main, server)) {
			shadowOf(main).clickMenuItem(R.id.action_type_sel);
			assertNull(shadowOf(main).getNextStartedActivity());
			// While linked, the type item shows an alert instead of starting TypeSel.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// The robot drops the link: the label turns back and the type may be changed.
			robot.close();
			TextView label = main.findViewById(R.id.action_connect);
			// Loss of the link is handled on the main looper, so waitFor idles it until the label
			// reads the connect text again.
			TestApp.waitFor(() -> main.getString(R.string.action_connect).contentEquals(label.getText()));
			shadowOf(main).clickMenuItem(R.id.action_type_sel);
			assertEquals(TypeSel.class.getName(),
					shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		} finally {
			// In finally, so the activity is torn down even when an assertion above fails.
			main.onDestroy();
		}
	}

	@Test
	public void exitMenuAndASecondBackWithinTwoSecondsEndTheProcess() {
		MainActivity main = TestApp.start(MainActivity.TYPE_WIFI).get();
		// The exit item must call System.exit(0) and finish the activity.
		expectExit(() -> shadowOf(main).clickMenuItem(R.id.action_exit));
		assertTrue(main.isFinishing());

		// A fresh activity, so the back presses do not depend on the one that already exited.
		MainActivity again = TestApp.launch().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only shows the toast and keeps the activity open.
		assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		// No clock time passes between the two presses, so the second falls inside the two-second
		// window and exits.
		expectExit(() -> again.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(again.isFinishing());
	}

	/** The menu the action bar shows now, rebuilt by invalidateOptionsMenu. */
	private static boolean smartConfigShown(MainActivity main) {
		// Reaches the action bar's internal toolbar and its options menu through reflection,
		// because the visible state is set on the menu that invalidateOptionsMenu rebuilt.
		Object bar = ReflectionHelpers.getField(main.getActionBar(), "mDecorToolbar");
		Menu menu = ReflectionHelpers.getField(bar, "mOptionsMenu");
		return menu.findItem(R.id.action_smartconfig).isVisible();
	}

	private static void expectExit(Runnable action) {
		// Kept so the previous manager, often null, can be put back afterwards.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Permits every other check, including the setSecurityManager call that restores the
			// old one.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The message carries the status, so the catch can assert it was 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// Reached only if the action returned without trying to exit.
			fail("the process was not ended");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restoring it lets later tests and the runner exit normally.
			System.setSecurityManager(old);
		}
	}
}
