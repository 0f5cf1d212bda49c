package dalrinia.example.yf_link;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
