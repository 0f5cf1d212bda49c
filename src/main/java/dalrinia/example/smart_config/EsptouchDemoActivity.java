/*
 * Shows the SSID of the currently connected Wi-Fi and collects a password, a hidden-SSID flag and
 * an expected result count. On confirm, it builds an EsptouchTask and runs it on a background
 * thread. The thread posts the result list to mHandler, which runs on the main thread. The handler
 * closes the progress dialog, turns the button back on and lists each responder's BSSID and IP.
 * While a task runs, the button is disabled and the dialog cannot be cancelled, so only one task
 * runs at a time.
 */
package dalrinia.example.smart_config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dalrinia.example.yf_link.R;

/**
 * 智能配置：把当前WIFI的名称、密码告诉等待配网的模块，并列出应答的模块（BSSID和IP）。
 * Opened from MainActivity's smart-config item once Wi-Fi is up.
 */
public class EsptouchDemoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EsptouchDemoActivity";
	/**
	 * Switch for the debug logging in onCreate and onClick.
	 */
	private static final boolean D = true;

	/**
	 * The what code of the message the worker thread sends to mHandler; handleMessage ignores any
	 * other code.
	 */
	private static final int MESSAGE_RESULT = 1;

	private TextView mTvApSsid;
	private EditText mEdtApPassword;
	private CheckBox mCheckBoxShowPwd;
	private CheckBox mCheckBoxHiddenSsid;
	private Spinner mSpinnerTaskCount;
	private Button mBtnConfirm;
	private ProgressDialog mProgressDialog;

	private WifiManager mWifiManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esptouch_demo_activity);
		if(D) Log.e(TAG, "++ onCreate ++");

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		mTvApSsid = (TextView) findViewById(R.id.tvApSssidConnected);
		mEdtApPassword = (EditText) findViewById(R.id.edtApPassword);
		mCheckBoxShowPwd = (CheckBox) findViewById(R.id.checkBox_hide_pwd);
		mCheckBoxHiddenSsid = (CheckBox) findViewById(R.id.checkBox_hide_wifi);
		mSpinnerTaskCount = (Spinner) findViewById(R.id.spinnerTaskResultCount);
		mBtnConfirm = (Button) findViewById(R.id.btnConfirm);

		// 已连接的WIFI名称，getSSID() 带引号
		String ssid = mWifiManager.getConnectionInfo().getSSID();
		// The length check keeps a lone quote character from reaching substring(1, 0), which would
		// throw; for example "\"Home\"" becomes "Home".
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		// The text shown here is read back on confirm as the SSID sent to the modules, so it is
		// fixed when the screen opens.
		mTvApSsid.setText(ssid);

		// 勾选时显示密码
		mCheckBoxShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The whole input type is rebuilt each time: the text class combined with either
				// the visible or the hidden password variation.
				mEdtApPassword.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
						? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Puts the cursor back at the end of the text after the input type changes.
				mEdtApPassword.setSelection(mEdtApPassword.length());
			}
		});
		mBtnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnConfirm) {
			String apSsid = mTvApSsid.getText().toString();
			// The BSSID, unlike the SSID, is read at confirm time from the current connection.
			String apBssid = mWifiManager.getConnectionInfo().getBSSID();
			String apPassword = mEdtApPassword.getText().toString();
			boolean isSsidHidden = mCheckBoxHiddenSsid.isChecked();
			// The spinner entries must be plain integers; any other text throws
			// NumberFormatException here on the main thread.
			final int taskResultCount = Integer.parseInt(mSpinnerTaskCount.getSelectedItem().toString());
			if(D) Log.d(TAG, "confirm: ssid " + apSsid + ", bssid " + apBssid + ", hidden " + isSsidHidden
					+ ", count " + taskResultCount);
			final EsptouchTask task = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden);

			// The button stays disabled until handleMessage turns it back on.
			mBtnConfirm.setEnabled(false);
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.configTip));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// 配置会阻塞到模块应答或超时，放在后台线程
			new Thread() {
				@Override
				public void run() {
					List<EsptouchTask.Result> results;
					try {
						// This call blocks the worker thread; the count chosen in the spinner is
						// passed straight to the task.
						results = task.executeForResults(taskResultCount);
					} catch (IOException e) {
						Log.e(TAG, "smart config failed", e);
						// A failure becomes an empty list, so the handler shows the same "none
						// found" result as a run with no replies.
						results = new ArrayList<EsptouchTask.Result>();
					}
					// The list travels as msg.obj; handleMessage casts it back to a list of
					// results.
					mHandler.obtainMessage(MESSAGE_RESULT, results).sendToTarget();
				}
			}.start();
		}
	}

	/*
	 * 配置结束：显示应答的模块，没有应答时显示失败
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_RESULT) {
				@SuppressWarnings("unchecked")
				List<EsptouchTask.Result> results = (List<EsptouchTask.Result>) msg.obj;
				// This dismisses the dialog that onClick created for this run.
				mProgressDialog.dismiss();
				mBtnConfirm.setEnabled(true);
				StringBuilder text = new StringBuilder();
				for (EsptouchTask.Result result : results) {
					text.append("BSSID: ").append(result.getBssid())
							.append(", IP: ").append(result.getInetAddress().getHostAddress()).append('\n');
				}
				// An empty list leaves only the "none found" text.
				if (results.isEmpty()) {
					text.append(getString(R.string.none_found));
				}
				// trim() drops the trailing newline of the last result line.
				new AlertDialog.Builder(EsptouchDemoActivity.this)
						.setTitle(R.string.multdrive)
						.setMessage(text.toString().trim())
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		}
	};
}
