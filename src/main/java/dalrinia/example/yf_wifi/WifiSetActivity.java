package dalrinia.example.yf_wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

public class WifiSetActivity extends Activity {
	// Debugging
	private static final String TAG = "WifiSetActivity";
	private static final boolean D = true;
	
	// 传输层协议选择组
	private Spinner mspinner;
	// IP地址编辑框
	private EditText edit_ip;
	private EditText edit_port;
	
	// 相关控件
	private Button button_connect, button_cancel;
	
	// 传输数据到主线程的变量
	public  SharedPreferences mSharedPref;

	// 设置传输层属性
	private String prefName[][] = 
	{
		{"tcp_ip" , "tcp_port"},  
		{"udp_ip" , "udp_port"}  
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_set);
		
		if(D) Log.e(TAG, "++ onCreate ++");
		
		mSharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);  //传递选择数据
		
		// 传输层协议选择组件
		mspinner = (Spinner) findViewById(R.id.spinnerUorT);
		// 绑定控件
		edit_ip = (EditText) findViewById(R.id.editIP);
		edit_port = (EditText) findViewById(R.id.editPort);
		
		// Restores the last saved protocol, or "TCP" if none is saved. If the stored text matches
		// no item, the spinner keeps its current selection.
		setSpinnerItemSelectedByValue(mspinner, mSharedPref.getString("UorT", "TCP"));
		// 设置提示
		mspinner.setPrompt("传输层协议选择");
		// 编辑框赋值
		edit_ip.setText(mSharedPref.getString(prefName[mspinner.getSelectedItemPosition()][0], "192.168.0.1"));
		// The spinner position picks the row of prefName: 0 gives the tcp keys and 1 gives the udp
		// keys. The port is stored as an int and shown as text.
		edit_port.setText(String.valueOf(mSharedPref.getInt(prefName[mspinner.getSelectedItemPosition()][1], 5000)));
		// 传输层协议选择
		mspinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any unsaved edits in both fields are replaced by the newly selected protocol's
				// stored values.
				edit_ip.setText(mSharedPref.getString(prefName[position][0], "192.168.0.1"));
				edit_port.setText(String.valueOf(mSharedPref.getInt(prefName[position][1], 5000)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 连接按键
		button_connect = (Button) findViewById(R.id.buttonConnect);
		button_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(D) Log.e(TAG, "** 连接    **"); 
				
				String ip = edit_ip.getText().toString(); 
				int port;
				try {
					port = Integer.parseInt(edit_port.getText().toString());
				} catch (NumberFormatException e) {
					// Port text that is no int (an empty field, say): nothing is saved and the screen stays open.
					return;
				}
				// The save must come before getChannel, because getChannel finishes the activity.
				saveSharePref(mspinner.getSelectedItem().toString(), ip, port);
				getChannel(mspinner.getSelectedItem().toString(), ip, port);	
			}
		});
	
		// 取消
		button_cancel = (Button) findViewById(R.id.buttonCancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel, the back key and a touch outside all return ip "0" and port 0 with
				// RESULT_CANCELED, the same code as connect. Only the extras tell a cancel from a
				// connect.
				getChannel(mspinner.getSelectedItem().toString(), "0", 0);	
				MainActivity.showToast("取消");
			}
		});
	}
	
	/**
	 * 获取屏幕触摸事件，用来监测点击编辑框之外
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only an ACTION_DOWN outside the window closes the screen. Other actions and touches
			// inside fall through to the default handling.
			if (isOutOfBounds(this, event)) {
				getChannel(mspinner.getSelectedItem().toString(), "0", 0);	
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		// The window slop widens the border on all four sides. For example, with a slop of 16 and
		// a width of 720, x = -20 or x = 740 counts as outside, but x = -10 does not.
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}
	
	/**
	 * 监测按键是否返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(D) Log.e(TAG, "onkeydown ---- " + event.getKeyCode());
		
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)//返回键事件
		{
			getChannel(mspinner.getSelectedItem().toString(), "0", 0);	
			// Consuming the back key stops the default finish from running, so the result is
			// always the one getChannel sets.
			return true;//屏蔽返回键
		}
		else
		{
			// Other keys are reported as unhandled, and the base-class key handling is not called.
			return false;
		}
	}
	
	/**
	 * Searches the adapter in order, comparing each item's text with value. It selects the first
	 * match and stops. If nothing matches, the selection is unchanged.
	 */
	public void setSpinnerItemSelectedByValue(Spinner spinner, String value) {
		SpinnerAdapter apsAdapter = spinner.getAdapter();
		int k = apsAdapter.getCount();
		for (int i = 0; i < k; i++) {
			if (value.equals(apsAdapter.getItem(i).toString())) {
				spinner.setSelection(i, true);
				break;
			}
		}
	}
	
	public void saveSharePref(String uort, String ip , int port)
	{
		int UoT = 0;
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString("UorT", uort);
		// Any text other than "TCP" or "UDP" keeps row 0, so its IP and port go under the tcp
		// keys, while "UorT" still stores the raw text.
		if (uort.equals("TCP")) UoT = 0;
		else if (uort.equals("UDP")) UoT = 1;
		
		editor.putString(prefName[UoT][0], ip);
		editor.putInt(prefName[UoT][1], port);
		// commit writes the values synchronously, so they are stored before the activity finishes.
		editor.commit();
	}
	
	//打开焦点到主线程	
	protected void getChannel(String uort, String ip, int port)		
	{        
		// This intent only carries the result data and is never started. The extras hold the
		// protocol text, the IP and the port.
		Intent intent = new Intent(WifiSetActivity.this, MainActivity.class);    
		intent.putExtra("wifiset_uort", uort);
		intent.putExtra("wifiset_ip", ip);
		intent.putExtra("wifiset_port", port);

		setResult(RESULT_CANCELED, intent);  
		finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(D) Log.e(TAG, "-- ON STOP --");
	}
}
