/*
 * Shows a screen with two buttons for when the network cannot be used: one opens the system Wi-Fi
 * settings and the other dismisses the screen. Each button shows a toast through MainActivity and
 * then finishes this activity. While an instance exists, a static field points to it.
 */
package dalrinia.example.yf_wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

/**
 * 提示设置网络
 */
public class WifiErrorActivity extends Activity {
	// Debugging
	private static final String TAG = "WifiErrorActivity";
	private static final boolean D = true;
	
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this instance, so an
	 * older instance being destroyed late cannot clear the reference to a newer one.
	 */
	static WifiErrorActivity wifi_error_interface = null;
	private Button button_wifi_set, button_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_error);
		
		if(D) Log.e(TAG, "++ onCreate ++");
		wifi_error_interface = this;

		// 对话框按钮
		button_wifi_set = (Button) findViewById(R.id.buttonWifiSet);
		button_wifi_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.showToast("设置网络"); 
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				// Finishing here means that coming back from the settings screen returns to the
				// previous activity, not to this screen.
				finish();
			}
		});

		button_cancel = (Button) findViewById(R.id.buttonCancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MainActivity.showToast("网络不可用");
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wifi_error_interface == this)
			wifi_error_interface = null;
	}
}
