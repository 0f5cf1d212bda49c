package dalrinia.example.yf_bt;

import android.app.Activity;

// SKELETON: to be filled in (issue 5)
public class BT2Scan extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
