package dalrinia.example.yf_link;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start: launches the app as Android does, from the manifest's launcher intent. The default
 * test run leaves this class out; run it with: mvn -q test -Dtest=Launch
 * Under native graphics (-Drobolectric.graphicsMode=NATIVE, x86_64 only) it also saves the screen
 * to target/screen.png; the default mode draws next to nothing, so no picture is written then.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("dalrinia.example.yf_link");
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			View decor = main.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("title: " + main.getActionBar().getTitle());
		System.out.println("subtitle: " + main.getActionBar().getSubtitle());
		RadioGroup tabs = main.findViewById(R.id.tabs_rg_control);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("tab " + i + ": " + ((TextView) tabs.getChildAt(i)).getText());
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("shown over it: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
	}
}
