/*
 * Screen for the Wi-Fi link. On creation it checks whether Wi-Fi is connected and opens
 * WifiErrorActivity if not; otherwise it shows a toast through MainActivity. Two buttons start
 * one-off threads, one showing a toast and one only printing a line. The menu opens
 * WifiSetActivity or closes the screen. onStop resets the "wificount" preference to 0, and a
 * static field keeps the newest instance reachable.
 */
package dalrinia.example.yf_wifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

public class WifiActivity extends Activity {
	private static final String TAG = "WifiActivity";
	private static final boolean D = true;
	static WifiActivity wifi_interface = null;
	private Button button_1;
	private Button button_link;
	String message = "123456/r/n";// 输出数据
	public SharedPreferences mSharedPref;
	public SocketClient sock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);
		// 使用Action bar显示返回键
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Log.e(TAG, "++ onCreate ++");
		// Static reference to the latest instance, replaced on each onCreate and cleared on destroy.
		wifi_interface = this;
		mSharedPref = this.getSharedPreferences("preferences", MODE_PRIVATE);
		// startActivity does not block, so the rest of onCreate still runs and the buttons are
		// wired even when the error screen opens.
		if (isWifiConnect() == false) {
			// 打开 wifi 错误提示界面
			Intent act_wifi_error = new Intent(this, WifiErrorActivity.class);
			// Brings an existing WifiErrorActivity in the task forward instead of stacking a new
			// one.
			act_wifi_error.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(act_wifi_error);
		} else {
			MainActivity.showToast("wifi working");

		}
		button_1 = (Button) findViewById(R.id.button1);
		button_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click starts a new thread; nothing waits for it or keeps a reference to it.
				new Thread() {
					@Override
					public void run() {
						MainActivity.showToast("已连接");

					}
				}.start();

			}
		});
		button_link = (Button) findViewById(R.id.buttonLink);
		button_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						System.out.println("connectting ");
					}
				}.start();

			}
		});

	}

	public boolean isWifiConnect() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True only when the Wi-Fi network info reports a connected state; being available is not
		// enough.
		return mWifi.isConnected();
	}

	public void init() {
		// 首次加载初始化wifi设定参数
		SharedPreferences.Editor editor = mSharedPref.edit();
		// Writes default ip and port values for the Wi-Fi link; they are only stored here, and no
		// connection is made.
		editor.putString("ip", "192.168.1.0");
		editor.putInt("port", 5000);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "ON RESUME");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
		// Runs on every stop, so wificount is back to 0 whenever the screen leaves view.
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt("wificount", 0);
		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		// Cleared only if it still points here, so an older instance destroyed after a newer one's
		// onCreate does not wipe the newer reference.
		if (wifi_interface == this)
			wifi_interface = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wifi, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The two handled items return true; any other item goes to super.
		if (id == R.id.action_connect) {

			MainActivity.showToast("连接端口");
			Intent act_wifi_set = new Intent(this, WifiSetActivity.class);
			act_wifi_set.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(act_wifi_set);
		}
		// 返回键
		else if (id == android.R.id.home) {

			// app icon
			finish();

		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

}
