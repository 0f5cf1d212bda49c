/*
 * Hosts a tabbed control screen that sends commands to a device over one of three links: TCP/UDP
 * sockets, classic Bluetooth or BLE, chosen by the "typeSel" preference. Settings and connection
 * flags live in one SharedPreferences file held in a static field, so static helpers and the
 * handlers read the current link type and tab on each call. Outgoing byte commands are framed with
 * a header, length and XOR checksum before going to SocketClient, BT2Service or the inherited BLE
 * serial send. When the link tab is selected, the first two bytes of incoming data from any link
 * are re-broadcast locally on "control-link". The options menu drives connecting and
 * disconnecting, onStart creates the link services and onDestroy stops them.
 */
package dalrinia.example.yf_link;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import dalrinia.example.smart_config.EsptouchDemoActivity;
import dalrinia.example.yf_bt.BT2Scan;
import dalrinia.example.yf_bt.BT2Service;
import dalrinia.example.yf_bt_4.BleLibrary;
import dalrinia.example.yf_control.ControlCar;
import dalrinia.example.yf_control.ControlCar_Set;
import dalrinia.example.yf_control.ControlCube;
import dalrinia.example.yf_control.ControlLink;
import dalrinia.example.yf_control.ControlLink_Set;
import dalrinia.example.yf_control.ControlPID;
import dalrinia.example.yf_wifi.SocketClient;
import dalrinia.example.yf_wifi.WifiErrorActivity;
import dalrinia.example.yf_wifi.WifiSetActivity;

/**
 * Extends BleLibrary, so the BLE lifecycle hooks (onCreateProcess, onResumeProcess, onPauseProcess
 * and so on) and serialSend/closeConnection come from the parent. This class calls them only when
 * the selected type is TYPE_BT4, and it receives BLE events through onConectionStateChange and
 * onSerialReceived.
 */
public class MainActivity extends BleLibrary {
	private static final String TAG = "MainActivity";
	private static final boolean D = true;

	/**
	 * Set to the current instance in onCreate. The static showToast and the handler's sendMessage
	 * calls use it, so neither works before onCreate has run.
	 */
	public static MainActivity main_interface = null;

	public static final boolean BLECONNECT = false;
	public static final byte BUTTON_BAR0 = 0;
	public static final byte BUTTON_BAR1 = 1;
	public static final byte BUTTON_BAR2 = 2;
	public static final byte BUTTON_BAR3 = 3;
	public static final byte BUTTON_BAR4 = 4;
	public static final byte COLOR_MODE0 = 0;
	public static final byte COLOR_MODE1 = 1;
	public static final byte COLOR_MODE2 = 2;
	public static final byte COLOR_MODE3 = 3;
	public static final byte COLOR_MODE4 = 4;
	public static final byte COLOR_MODE5 = 5;
	public static final byte COLOR_MODE6 = 6;
	public static final byte COLOR_MODE7 = 7;
	// 控制协议：命令号
	public static final byte CODE_LINK_COLOR = 100;
	public static final byte CODE_LINK_BUTTON_BAR = 101;
	public static final byte CODE_LINK_LED = 102;
	public static final byte CODE_LINK_BUZZER = 103;
	public static final byte CODE_LINK_RELAY = 104;
	public static final byte CODE_LINK_CUSTOM = 105;
	public static final byte CODE_LINK_DHT_GET = 106;
	public static final byte CODE_LINK_LCD_POST = 107;
	public static final byte CODE_CAR = 112;
	//
	public static final String NO_TIP="noTip";
	/**
	 * TYPE_SEL and TAB_SEL hold the literal keys "typeSel" and "tabSel". Much of the class passes
	 * those literals directly, so renaming a key means changing both the constant and every
	 * literal use.
	 */
	public static final String TYPE_SEL="typeSel";
	public static final String TAB_SEL="tabSel";
	public static final String TCPIP_NAME="TCPIP_name";
	public static final String YF_CAR_NAME="yf_car_Control";

	// 按钮条数组
	public static final String[] yf_btnBar_Name={"yf_link_btn0_name","yf_link_btn1_name",
			"yf_link_btn2_name","yf_link_btn3_name","yf_link_btn4_name"};
	/**
	 * Index-matched with yf_btnBar_Name: InitPreference stores yf_btnBar_Name[i] with the value
	 * yf_btnBar_Name_val[i], e.g. "yf_link_btn0_name" gets "btn0".
	 */
	public static final String[] yf_btnBar_Name_val={"btn0","btn1","btn2","btn3","btn4"};

	//预定义的几个值
	public static final int DEF=-1;
	//
	public static final int TAB_LINK=0;
	/**
	 * TAB_LINK, TAB_CAR and TAB_PID equal the positions of ControlLink, ControlCar and ControlPID
	 * in the fragments list built by initView.
	 */
	public static final int TAB_CAR=1;
	public static final int TAB_PID=2;
	public static final int TAB_BTN=3;
	public static final int TAB_SER=4;
	public static final int TAB_CUBE=5;
	/**
	 * Upper bound for a restored tab index: initView lowers any saved tabSel above 3 to 3 before
	 * calling selTab.
	 */
	private static int TAB_COUNT = 3;
	//TYPE_SEL
	public static final int TYPE_WIFI=1;
	/**
	 * The type values are 1-based, so actions[type - 1] gives the subtitle: 1 gives "WIFI", 2
	 * gives "BT2.0" and 3 gives "BT4.0".
	 */
	public static final int TYPE_BT2=2;
	public static final int TYPE_BT4=3;
	// KEY: preferences
	public static final String UDP_IP = "udp_ip";
	/**
	 * Keys for the socket endpoints. InitPreference(DEF) seeds them with defaults, including TCP
	 * port 5000 and UDP port 5050.
	 */
	public static final String UDP_PORT = "udp_port";
	public static final String TCP_IP = "tcp_ip";
	public static final String TCP_PORT = "tcp_port";
	public static final String UorT= "UorT";
	public static final String SOCKET_ID = "socket_id";
	//
	public static final int[][] yf_prefVal_val={
		{CODE_LINK_COLOR,
		CODE_LINK_BUTTON_BAR,
		CODE_LINK_LED,
		CODE_LINK_BUZZER,
		CODE_LINK_RELAY,
		CODE_LINK_CUSTOM,
		CODE_LINK_DHT_GET,
		CODE_LINK_LCD_POST},
		{},
		{},
};
//value
public static final String[][] yf_prefVal={
		{"yf_link_color_value",
		"yf_link_btnbar_value",
		"yf_link_led_value",
		"yf_link_buzzer_value",
		"yf_link_relay_value",
		"yf_link_custom_value",
		"yf_link_dht_value",
		"yf_link_lcd_value"},
		{""},
		{""},
};
//prefName
public static final String[][] yf_prefName={
		{"yf_link_color_name",
		"yf_link_btn_bar_name",
		"yf_link_led_name",
		"yf_link_buzzer_name",
		"yf_link_relay_name",
		"yf_link_custom_name",
		"yf_link_dht_name",
		"yf_link_lcd_name"},
		{""},
		{""},
};
//prefValue
public static final String[][] yf_prefName_val={
		{"color",
		"btnBar",
		"LED",
		"Buzzer",
		"Relay",
		"自定义",
		"获取",
		"发送"},
		{""},
		{""}
};

	//
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * Time in milliseconds of the last back press that showed the exit hint. It is 0 until the
	 * first press, and onKeyDown measures the gap against it.
	 */
	private long mExitTime = 0;

	// tab界面
	private ActionBar actionBar;
	private RadioButton rbtn0, rbtn1, rbtn2, rbtn3;
	private RadioGroup rgs;
	/**
	 * Label of the connect action item. Its text (action_connect or action_connect_d) doubles as
	 * the connection status that the tab listener and the type-selection menu item read back.
	 */
	private TextView link_sta;
	// 视图界面
	public List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Created once in onStart with mHandler, so its state and data messages reach the handler
	 * below. It stays null until onStart runs.
	 */
	private SocketClient mSClient = null;
	//数组：提示框内容
	String[] actions = { "WIFI", "BT2.0", "BT4.0" };
	//APP广播通信
	LocalBroadcastManager mLocalBroadcastManager;
	//
	private String HEADER = "$M>";
	/**
	 * Reset and recomputed by each getHexMessage call. Because it is an instance field, all calls
	 * share it.
	 */
	byte checksum = 0;
	//
	private static final int REQUEST_TYPR_SEL=2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They must stay
	 * distinct from the BT2 codes 4 to 6.
	 */
	private static final int REQUEST_WIFI_SET=3;
	//
	public static Toast mToast;
	//
	public static SharedPreferences mSharedPref;

	//
	// Message types sent from the UART/Bluetooth Service Handler
	// 收到的模块消息
		public static final int MESSAGE_BT2_READ = 2;
		/**
		 * Message what-values that handleMessage switches on. MESSAGE_BT2_WRITE,
		 * MESSAGE_WIFI_WRITE, MESSAGE_BT2_TOAST, MESSAGE_WIFI_TOAST, MESSAGE_WIFI_SET and
		 * MESSAGE_WIFI_TCP_NAME have no case there.
		 */
		public static final int MESSAGE_WIFI_READ = 8;
	// 收到的模块状态消息
		public static final int MESSAGE_BT2_STATE_CHANGE = 1;
		public static final int MESSAGE_WIFI_STATE_CHANGE = 7;
	// 发送到模块的消息	
		public static final int MESSAGE_BT2_WRITE = 3;
		public static final int MESSAGE_WIFI_WRITE = 9;
	// 模块返回设备名称消息，用于UI显示
		public static final int MESSAGE_BT2_DEVICE_NAME = 4;
		//
		public static final int MESSAGE_BT2_TOAST = 5;
		public static final int MESSAGE_BT2_TOAST_CLOSE = 6;
		//
		public static final int MESSAGE_WIFI_TOAST = 11;
		public static final int MESSAGE_WIFI_TOAST_CLOSE = 12;
	// 模块设置WIFI信息
		public static final int MESSAGE_WIFI_SET = 13;
	// 模块返回TCP/IP服务器的名称，用于UI显示
		public static final int MESSAGE_WIFI_TCP_NAME = 10;
		
	// BT2.0Key names received from the BT2Service Handler
		public static final String BT2_DEVICE_NAME = "device_name";
		public static final String BT2_DEVICE_ADDRESS = "device_address";
		/**
		 * Preference key, the same text as the "ble_connect" literal used elsewhere, that records
		 * whether the BLE link is up. Only the isConnected state sets it true. Pause, stop,
		 * destroy and the other BLE states clear it, and sendData reads it to decide whether BLE
		 * sending is allowed.
		 */
		public static final String BLE_CONNECT = "ble_connect";

		//
		private String mConnectedDeviceName = null;
		// Intent request codes
		private static final int REQUEST_BT2_CONNECT_DEVICE_SECURE = 4;
		private static final int REQUEST_BT2_ENABLE = 5;
		private static final int REQUEST_BT2_CLOSE_CONNECT = 6;
		
			// Bluetooth adapter
		private BluetoothAdapter mBT2Adapter = null;
			// Member object for the UART/BT2.0 services
		private BT2Service mService = null;		
		//

	private static final int TYPE_SEL_DEF = TYPE_WIFI;


	/**
	 * Opens the preferences before anything reads them, seeds defaults when nothing was stored
	 * yet, and builds the tabs. It then either asks the user for a link type or restores the saved
	 * one. Example: on a first run "count" reads 0, so InitAllPreference runs and 1 is stored;
	 * later runs skip seeding and keep counting up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.e(TAG, "++ onCreate ++");
		// Must come before any showToast call and before the static preference helpers are used.
		main_interface=this;

		// The static field is shared by the static preference helpers.
		mSharedPref = getSharedPreferences("preferences", MODE_PRIVATE);
		actionBar = getActionBar();
		int count=mSharedPref.getInt("count", 0);
		if(count==0){
			InitAllPreference();
		}
		count+=1;
		setPref("count", count);

		initView();
		getString(R.string.text_radio_col0);

		// 注册本地广播接收
		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(main_interface);
		// Matched by unregisterReceiver in onDestroy. It carries the fullscreen toggle sent by
		// other screens.
		mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("control-main"));
		
		// When the tip is not suppressed, TypeSel's result arrives in onActivityResult and
		// onResume does the adapter setup. Otherwise the saved type is applied here directly.
		if(!mSharedPref.getBoolean(NO_TIP, false))
		{
			Intent type_sel = new Intent(this, TypeSel.class);
			startActivityForResult(type_sel, REQUEST_TYPR_SEL);
		} else {
			actionBar.setSubtitle(actions[mSharedPref.getInt("typeSel",TYPE_SEL_DEF) - 1]);
			// 如果使用BT2.0模块
			if (mSharedPref.getInt("typeSel",TYPE_SEL_DEF) == TYPE_BT2) {
				// Get local Bluetooth adapter
				mBT2Adapter = BluetoothAdapter.getDefaultAdapter();
				// If the adapter is null, then Bluetooth is not supported
				if (mBT2Adapter == null) {
					showToast("设备不支持蓝牙");
				}
				Log.e(TAG, "++ onCreate ----- is type bt 2  ++");
			} else {
				// 如果不是BT2.0模块
				mBT2Adapter = null;
				Log.e(TAG, "++ onCreate ----- is type bt 2  else ++");
			}
			// 如果使用BT4.0模块，初始化BLE服务
			if (mSharedPref.getInt("typeSel",TYPE_SEL_DEF) == TYPE_BT4) {
				// Only the BT4 type starts the inherited BLE process here; onResume then calls
				// onResumeProcess for it on each resume.
				onCreateProcess();
				Log.e(TAG, "++ onCreate ----- is type bt 4  ++");
			}
		}				
	}
	
	/**
	 * Sends two ints to local receivers of "control-link" as dht_t and dht_h. Callers pass the
	 * first two received bytes masked with 0xff, so each value is in 0 to 255.
	 */
	private void sendMessage(int t,int h) {
        Log.e(TAG, "Broadcasting message");
        Intent intent = new Intent("control-link");
        // You can also include some extra data.
        intent.putExtra("dht_t", t);
        intent.putExtra("dht_h", h);
        LocalBroadcastManager.getInstance(main_interface).sendBroadcast(intent);
    }

	// 初始化
	private void initView() {
		//
		fragments.add(new ControlLink());
		fragments.add(new ControlCar());
		fragments.add(new ControlPID());
		fragments.add(new ControlCube());

		// tab界面
		rgs = (RadioGroup) findViewById(R.id.tabs_rg_control);
		rbtn0 = (RadioButton) findViewById(R.id.tab_rb_conLink);
		rbtn1 = (RadioButton) findViewById(R.id.tab_rb_conCar);
		rbtn2 = (RadioButton) findViewById(R.id.tab_rb_conPID);
		rbtn3 = (RadioButton) findViewById(R.id.tab_rb_conCube);

		// FragmentTabAdapter gets the fragment list and the radio group, and swaps fragments into
		// R.id.tabcontent. selTab then checks the radio button of the saved tab.
		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments,
				R.id.tabcontent, rgs);
		
		// Example: a saved tabSel of 5 is above TAB_COUNT 3, so tab 3 is selected; 0 to 3 pass
		// through unchanged. A negative value also passes, and selTab then checks nothing.
		selTab((mSharedPref.getInt("tabSel", TAB_LINK) > TAB_COUNT) ? (TAB_COUNT):mSharedPref.getInt("tabSel", TAB_LINK));
		// childs Fragment选中回掉监听，业务控制  WIFI  BT2.0  BT4.0 
		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
					int checkedId, int index) {
				System.out.println("Extra---- " + index + " checked!!! ");
				// Each tab change is persisted, because onCreateOptionsMenu, onOptionsItemSelected
				// and the receive paths all read tabSel.
				setPref("tabSel", index);
				link_sta = (TextView) findViewById(R.id.action_connect);
				// Rebuilds the menu only on WiFi while not connected (the label still reads
				// action_connect), so the smart-config item's visibility follows the tab.
				if (mSharedPref.getInt(TYPE_SEL, TYPE_SEL_DEF) == TYPE_WIFI&&
						link_sta.getText().toString().equals(getString(R.string.action_connect))) {
					MainActivity.this.invalidateOptionsMenu();
				}
			}
		});
	}

	/**
	 * Checks exactly one of the four radio buttons for tab 0 to 3 and unchecks the rest. Any other
	 * value leaves all four untouched.
	 */
	private void selTab(int tab){
		if(tab==TAB_LINK){
			rbtn0.setChecked(true);
			rbtn1.setChecked(false);
			rbtn2.setChecked(false);
			rbtn3.setChecked(false);
		}
		else if(tab==TAB_CAR){
			rbtn0.setChecked(false);
			rbtn1.setChecked(true);
			rbtn2.setChecked(false);
			rbtn3.setChecked(false);
		}
		else if(tab==TAB_PID){
			rbtn0.setChecked(false);
			rbtn1.setChecked(false);
			rbtn2.setChecked(true);
			rbtn3.setChecked(false);
		}
		else if(tab==3){
			rbtn0.setChecked(false);
			rbtn1.setChecked(false);
			rbtn2.setChecked(false);
			rbtn3.setChecked(true);
		}
	}

	//初始化配置
		//初始化全部，in增加一个函数，就在循环的地方加一个初始化
		public static void InitAllPreference(){
			// Runs i from DEF (-1) to TOTAL (4) inclusive, which is six calls. -1 writes the
			// link-type and socket defaults, 0 writes the link tab names and codes, and 1 writes
			// the car code. 2 to 4 match no case and commit an empty edit.
			for(int i=DEF;i<=TOTAL;i++){
				InitPreference(i);
			}
		}
		//只初始化一部分
		private static final int TOTAL=4;
		public static void InitPreference(int tab){
			// Uses the static mSharedPref, so this must run after onCreate has assigned it. One
			// editor is built per call and committed at the end.
			SharedPreferences.Editor editor = mSharedPref.edit();
			switch(tab){
			case TAB_LINK:
				// Only row 0 of the name and value tables is read. Entries pair by index, e.g.
				// "yf_link_color_name" gets "color" and "yf_link_color_value" gets CODE_LINK_COLOR
				// (100). Each value row must be at least as long as its key row, or the loop
				// indexes past it.
				for(int i=0;i<yf_prefName[0].length;i++){
					editor.putString(yf_prefName[0][i], yf_prefName_val[0][i]);
				}
				for(int i=0;i<yf_prefVal[0].length;i++){
					editor.putInt(yf_prefVal[0][i], yf_prefVal_val[0][i]);
				}
				for(int i=0;i<yf_btnBar_Name.length;i++){
					editor.putString(yf_btnBar_Name[i], yf_btnBar_Name_val[i]);
				}
				break;
			case TAB_CAR:
				// Stores the car command code 112 under YF_CAR_NAME.
				editor.putInt(YF_CAR_NAME, CODE_CAR);
				break;
			case DEF:
				// Defaults: WiFi link, type tip shown, link tab, TCP as transport, the TCP and UDP
				// endpoints, and socket id 0.
				editor.putInt(TYPE_SEL, TYPE_WIFI);
				editor.putBoolean(NO_TIP, false);
				editor.putInt(TAB_SEL, TAB_LINK);
				editor.putString(UorT, "TCP");
				editor.putString(TCP_IP, "192.168.0.1");
				editor.putInt(TCP_PORT, 5000);
				editor.putString(UDP_IP, "192.168.4.1");
				editor.putInt(UDP_PORT, 5050);
				editor.putInt(SOCKET_ID, 0);
				break;
			}
			// commit() writes synchronously and returns only once the values are stored. Each
			// setPref overload below does the same.
			editor.commit();
		}
	//对象方法
	public void setPref(String name,String value){
		// Each overload opens its own editor and commits one key, so a run of setPref calls does
		// one write per key.
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(name, value);
		editor.commit();
	}
	public void setPref(String name,int val){
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(name, val);
		editor.commit();
	}
	public void setPref(String name,boolean value){
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}
	public void setPref(String name,float val){
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putFloat(name, val);
		editor.commit();
	}
	public void setPref(String name,long val){
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putLong(name, val);
		editor.commit();			
	}
	
	// 发送数据
	public void sendData(String msg) {
		// "typeSel" is the same key as TYPE_SEL.
		switch (mSharedPref.getInt("typeSel", TYPE_SEL_DEF)) {
		// The string form sends msg's bytes in the platform default charset, without framing. An
		// empty string is dropped silently, and with no connection only a toast is shown.
		case TYPE_WIFI: {// 发送WIFI的字符串数据
			// mSClient is created in onStart, so this read relies on onStart having run.
			if (mSClient.getState() != SocketClient.WIFI_STATE_CONNECTED) {
				showToast("没有连接到一个设备");
			} else {
				// Check that there's actually something to send
				if (msg.length() > 0) {
					// Get the message bytes and tell the BluetoothService
					// to write
					try {
						byte[] send = msg.getBytes();
						mSClient.write(send);
					} catch (Exception e) {
						Log.e(TAG, "wifi --->> send failure!" + e.toString());
					}
				}
			}
			break;
		}
		case TYPE_BT2: {// 发送BT2.0的字符串数据
			// mService is also created in onStart; BT2 state comes from the service object.
			if (mService.getState() != BT2Service.STATE_CONNECTED) {
				showToast("没有连接到一个设备");
			} else {
				// Check that there's actually something to send
				if (msg.length() > 0) {
					// Get the message bytes and tell the BluetoothService
					// to write
					try {
						byte[] send = msg.getBytes();
						mService.write(send);
					} catch (Exception e) {
						Log.e(TAG, "bt2 --->> send failure!" + e.toString());
					}
				}
			}
			break;
		} 
		case TYPE_BT4: {
			// For BLE, the connection state comes from the stored ble_connect flag, not from a
			// service object.
			if (mSharedPref.getBoolean(BLE_CONNECT, false)==false) {
				showToast("没有连接到一个设备");
			} else {
				// Check that there's actually something to send
				if (msg.length() > 0) {

					// Get the message bytes and tell the BluetoothService
					// to write
					byte[] send = msg.getBytes();
					try {
						serialSend(send);
						Thread.sleep(5);
					} catch (Exception e) {
						Log.e(TAG, "bt4 --->> send failure!" + e.toString());
					}
				}
			}
		}			
		}
	}

	// 发送数据
	public void sendData(byte[] message) {
		// Check that there's actually something to send
		switch (mSharedPref.getInt("typeSel", TYPE_SEL_DEF)) {
		// Same dispatch as the string form, except that each payload is framed by getHexMessage
		// first. The calling thread sleeps 5 ms after each write, and a BLE write exception also
		// closes the BLE connection.
		case TYPE_WIFI: {// 发送WIFI的协议数据
			if (mSClient.getState() != SocketClient.WIFI_STATE_CONNECTED) {
				showToast("没有连接到一个设备");
			} else {
				// Check that there's actually something to send
				if (message.length > 0) {
					// Get the message bytes and tell the BluetoothService
					// to write
					byte[] HexMess = getHexMessage(message);
					try {
						mSClient.write(HexMess);
						Thread.sleep(5);
					} catch (Exception e) {
						Log.e(TAG, "wifi --->> send failure!" + e.toString());
					}
				}
			}
			break;
		}
		case TYPE_BT2: {// 发送BT2.0的协议数据
			if (mService.getState() != BT2Service.STATE_CONNECTED) {
				showToast("没有连接到一个设备");
			} else {
				// Check that there's actually something to send
				if (message.length > 0) {
					// Get the message bytes and tell the BluetoothService
					// to write
					byte[] HexMess = getHexMessage(message);
					try {
						mService.write(HexMess);
						Log.e(TAG, "bt2 --->> send OK!");
						// Logs each framed byte as a signed decimal, so a byte 0xC8 logs as -56.
						for (int i = 0; i < HexMess.length; i++) {
							Log.e(TAG, "" + HexMess[i]);
						}
						Log.e(TAG, "--------------------------");
						Thread.sleep(5);
						Log.e(TAG, "bt2 --->> send OK!");
					} catch (Exception e) {
						Log.e(TAG, "bt2 --->> send failure!" + e.toString());
					}
				}
			}
			break;
		} 
		case TYPE_BT4: {
			Log.e(TAG,""+mSharedPref.getBoolean(BLE_CONNECT, false));
			if (mSharedPref.getBoolean(BLE_CONNECT, false)==false) {
				showToast("没有连接到一个设备");
			} else {
				// Check that there's actually something to send
				if (message.length > 0) {

					// Get the message bytes and tell the BluetoothService
					// to write
					byte[] HexMess = getHexMessage(message);
					try {
						serialSend(HexMess);
						Thread.sleep(5);
					} catch (Exception e) {
						Log.e(TAG, "bt4 --->> send failure!" + e.toString());
						closeConnection();
					}
				}
			}
		}			
		}
	}

	// 传感器主板协议数据封装过程
	private byte[] getHexMessage(byte[] message) {
		// For an n-byte message the frame is n+5 bytes: three HEADER bytes, then n-1, then the n
		// message bytes, then a checksum that XORs n-1 with every message byte. Example for {100,
		// 1}: n-1 = 1 and checksum = 1 ^ 100 ^ 1 = 100, giving the frame '$','M','>',1,100,1,100.
		// An empty message would give a length byte of -1, but sendData never passes one.
		byte[] HexMessage;
		HexMessage = new byte[message.length + 5];
		checksum = 0;

		// The checksum covers the length byte as well as the payload; the header bytes are not
		// included.
		checksum ^= (message.length - 1);

		for (int k = 0; k < message.length; k++) {
			// The & 0xff widens each byte to 0 to 255 before the XOR. The result is narrowed back
			// when stored in the byte field, so the low eight bits are the same as a plain byte
			// XOR.
			checksum ^= (message[k] & 0xff);
		}
		for (int i = 0; i < message.length + 5; i++) {
			if (i < 3) {
				// HEADER.getBytes() is encoded again on each of the first three iterations, and
				// HEADER must encode to at least three bytes.
				HexMessage[i] = HEADER.getBytes()[i];
			} else if (i == 3) {
				HexMessage[i] = (byte) ((message.length - 1) & 0xff);
			} else if (i > 3 && i < message.length + 4) {
				HexMessage[i] = (byte) (message[i - 4] & 0xff);
			} else if (i == message.length + 4) {
				HexMessage[i] = checksum;
			}
		}
		return HexMessage;
	}

	
	/**
	 * Reuses one static Toast and replaces its text, so repeated calls update the shown message
	 * instead of queueing new toasts. The first call creates it against main_interface.
	 */
	public static void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(main_interface, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * Creates the socket and BT2 services once per activity instance, both reporting to mHandler.
	 * sendData and the connect menu item read them, so both depend on this having run.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++  ON START ++");

		// Initialize the UDP&TCP Service
		if (mSClient == null) {
			mSClient = new SocketClient(this, mHandler);
		}
		// Initialize the UART Service to perform bluetooth connections
		if (mService == null) {// initial from the mainactivity
			mService = new BT2Service(this, mHandler);
		}
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
			showToast("create  process");
		}
	}

	/**
	 * Cancels any pending toast and resumes the BLE process for BT4. When the type tip is still
	 * on, it repeats the adapter setup that onCreate does only when the tip is off. This covers
	 * the return from TypeSel, since onActivityResult runs before onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "ON RESUME");
		cancelToast();
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
			this.onResumeProcess();
		}
		
		if(!mSharedPref.getBoolean(NO_TIP, false))
		{
			if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT2) {
				// Get local Bluetooth adapter
				mBT2Adapter = BluetoothAdapter.getDefaultAdapter();
				// If the adapter is null, then Bluetooth is not supported
				if (mBT2Adapter == null) {
					showToast("设备不支持蓝牙");
				}
				Log.e(TAG, "++ onResume ----- is type bt 2  ++");
			} else {
				// 如果不是BT2.0模块
				mBT2Adapter = null;
				Log.e(TAG, "++ onResume ----- is type bt 2  else ++");
			}
			// 如果使用BT4.0模块，初始化BLE服务
			if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
				onCreateProcess();
				Log.e(TAG, "++ onResume ----- is type bt 4  ++");
			}
		}		
	}

	/**
	 * For BT4, pauses the BLE process, clears ble_connect and resets the connect label. link_sta
	 * is null-checked because findViewById can return null for the menu item's view.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e(TAG, "- ON PAUSE -");
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
			System.out.println("pause  process");
			this.onPauseProcess();
			setPref("ble_connect",false);
			link_sta = (TextView) findViewById(R.id.action_connect);
			if(link_sta!=null){
				link_sta.setText(R.string.action_connect);
			}			
		}
	}

	/**
	 * The BT4 stop also clears ble_connect, so a restarted activity reports BLE as disconnected
	 * until isConnected arrives again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
			System.out.println("stop  process");
			this.onStopProcess();
			setPref("ble_connect",false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		cancelToast();
		// The shared toast holds this activity; the next showToast makes one for the new activity.
		mToast = null;
		// Pairs with registerReceiver in onCreate.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		if (mService != null)
			mService.stop();
		if (mSClient != null)
			mSClient.stop();
		// The BLE flag is cleared for every link type, not only BT4.
		setPref("ble_connect",false);
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
			System.out.println("destroy  process");
			this.onDestroyProcess();
		}
	}

	/**
	 * Back requires two presses within 2000 ms. The first press stores the time and shows a hint.
	 * A second press 1500 ms later finishes and ends the process through System.exit(0), while one
	 * 2500 ms later only shows the hint again. Since mExitTime starts at 0, the first press always
	 * shows the hint. Other keys return false, so default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "onkeydown ---- " + event.getKeyCode());
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			cancelToast();
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				this.finish();
				System.exit(0);
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Shown by the type-selection menu item while connected. Both buttons only dismiss, so the
	 * user has to disconnect before changing the type.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("请先断开当前连接。");
		builder.setTitle("提示");

		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							android.content.DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							android.content.DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Results from TypeSel, WifiSetActivity, BT2Scan and the Bluetooth-enable request arrive here,
	 * matched by request code. For BT4 this path only logs.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String r_ip;
		int r_port;
		Log.d(TAG, "onActivityResult " + resultCode);
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4){
        	System.out.println("onActivityResultProcess ");
		}
		switch (requestCode) {
		// Any type other than BT2 or BT4 is saved as WiFi. BT2 also fetches the default adapter,
		// while BT4 only saves and relabels. invalidateOptionsMenu makes the smart-config item
		// follow the new type.
		case REQUEST_TYPR_SEL: {
			invalidateOptionsMenu();
			int type = data.getIntExtra("type_sel", TYPE_WIFI);
			if (type == TYPE_BT2) {
				// Save Type
				setPref(TYPE_SEL, type);
				// 设置主界面subtile
				actionBar.setSubtitle(actions[type - 1]);
				// Get local Bluetooth adapter
				mBT2Adapter = BluetoothAdapter.getDefaultAdapter();
				// If the adapter is null, then Bluetooth is not supported
				if (mBT2Adapter == null) {
					showToast("设备不支持蓝牙");
				}
			} else if (type == TYPE_BT4) {
				setPref(TYPE_SEL, type);
				// 设置主界面subtile
				actionBar.setSubtitle(actions[type - 1]);
			} else {
				// Save Type
				setPref(TYPE_SEL, TYPE_WIFI);
				// 设置主界面subtile
				actionBar.setSubtitle(actions[0]);
			}
			break;
		}
		case REQUEST_WIFI_SET: {
			// When the call window returns the network address
			r_ip = data.getStringExtra("wifiset_ip");
			r_port = data.getIntExtra("wifiset_port", 5000);
			// A port of 0 skips connecting. The connect call runs on a new thread, so the UI
			// thread does not wait for it.
			if (r_port != 0) {
				new Thread() {
					public void run() {
						mSClient.connect(r_ip, r_port);
					}
				}.start();

			}
			break;
		}
		case REQUEST_BT2_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case REQUEST_BT2_ENABLE:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				// If the user declines to enable Bluetooth, the activity closes.
				showToast("禁用蓝牙");
				finish();
			} 
			break;
		case REQUEST_BT2_CLOSE_CONNECT:
			// Unlike the secure case there is no resultCode check; the returned intent is used as
			// is, and connectDevice requests an insecure connection.
			connectDevice(data, false);
			break;
		}
	}

	/**
	 * Does nothing unless the type is BT2. It uses the address BT2Scan returned and mBT2Adapter,
	 * which was set when BT2 was selected or restored.
	 */
	private void connectDevice(Intent data, boolean secure) {
		if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT2) {
			// Get the device MAC address
			String address = data.getExtras().getString(
					BT2Scan.EXTRA_DEVICE_ADDRESS);
			// Get the BLuetoothDevice object
			BluetoothDevice device = mBT2Adapter.getRemoteDevice(address);
			// Attempt to connect to the device
			mService.connect(device, secure);
		}
	}

	//
	enum NetConnectType {
		NotNet, // 没有连接到网络
		DataNet, // 数据网络
		WIFINet// WIFI网络
	};

	//
	public NetConnectType networkConnectType(){
		// Sorts the active network into three kinds. No active network gives NotNet, a type name
		// "WIFI" in any letter case gives WIFINet, and any other type, not only mobile data, gives
		// DataNet.
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info == null) {
			return NetConnectType.NotNet;
		} else if (!info.getTypeName().equalsIgnoreCase("WIFI")) {
			return NetConnectType.DataNet;
		} else {
			return NetConnectType.WIFINet;
		}
	}

	// 判断网络是否连接
	public boolean isWifiConnected() {
		// True only when WiFi network info exists and reports connected; a device with no WiFi
		// info gets false. The connect and smart-config items use this to route to the error
		// screen.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi != null) {
			return mWifi.isConnected();
		}
		return false;
	}

	
	//callbacks
	/*
	 * 接收WIFI和BT2.0模块传递的消息
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// Runs on the main thread that created the activity, so it can update views directly. For
		// reads, arg1 is the number of valid bytes in obj.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_WIFI_READ:// 读取到的WIFI消息
				byte[] readBufWifi = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessageWifi = new String(readBufWifi, 0, msg.arg1);
				Log.e(TAG, "readMessage = " + readMessageWifi);
				switch (mSharedPref.getInt("tabSel", TAB_LINK)) {
				case TAB_LINK:
					// On the link tab, bytes 0 and 1 are forwarded as unsigned values to the
					// "control-link" broadcast as dht_t and dht_h, when both were received.
					if (msg.arg1 > 1)
						main_interface.sendMessage(readBufWifi[0]&0xff,readBufWifi[1]&0xff);
					break;
				}
				break;
			case MESSAGE_WIFI_STATE_CHANGE:
				Log.i(TAG, "MESSAGE_WIFI_STATE_CHANGE: " + msg.arg1);
				// The label shows connected only for WIFI_STATE_CONNECTED.
				switch (msg.arg1) {
				case SocketClient.WIFI_STATE_CONNECTED:
					showToast("WIFI_STATE_CONNECTED");
					link_sta = (TextView) findViewById(R.id.action_connect);
					link_sta.setText(R.string.action_connect_d);
					break;
				case SocketClient.WIFI_STATE_CONNECTING:
					showToast("WIFI_STATE_CONNECTING");
					break;
				case SocketClient.WIFI_STATE_LISTEN:
				// LISTEN and NONE only reset the label, with no toast.
				case SocketClient.WIFI_STATE_NONE:
					link_sta = (TextView) findViewById(R.id.action_connect);
					link_sta.setText(R.string.action_connect);
					break;
				case SocketClient.WIFI_STATE_FAILED:
					showToast("WIFI_STATE_FAILED");
					link_sta = (TextView) findViewById(R.id.action_connect);
					link_sta.setText(R.string.action_connect);
					break;
				}
				break;
			case MESSAGE_WIFI_TOAST_CLOSE:
				link_sta = (TextView) findViewById(R.id.action_connect);
				link_sta.setText(R.string.action_connect);
				break;
			case MESSAGE_BT2_STATE_CHANGE:// BT2.0的状态被改变
				Log.i(TAG, "MESSAGE_BT2_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BT2Service.STATE_CONNECTED:
					showToast("BT2_STATE_CONNECTED");
					link_sta = (TextView) findViewById(R.id.action_connect);
					link_sta.setText(R.string.action_connect_d);
					break;
				case BT2Service.STATE_CONNECTING:
					showToast("BT2_STATE_CONNECTING");
					break;
				// A state value of 1 is handled like STATE_NONE.
				case 1:
				case BT2Service.STATE_NONE:
					link_sta = (TextView) findViewById(R.id.action_connect);
					link_sta.setText(R.string.action_connect);
					break;
				case BT2Service.STATE_FAILED:
					showToast("BT2_STATE_FAILED");
					link_sta = (TextView) findViewById(R.id.action_connect);
					link_sta.setText(R.string.action_connect);
					break;
				}
				break;
			case MESSAGE_BT2_READ:// 读取到的BT2.0消息
				byte[] readBufBt2 = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessageBt2 = new String(readBufBt2, 0, msg.arg1);
				Log.e(TAG, "readMessage = " + readMessageBt2);
				// Same two-byte forward as the WiFi read, applied to BT2 data on the link tab.
				switch (mSharedPref.getInt("tabSel", TAB_LINK)) {
				case TAB_LINK:
					if (msg.arg1 > 1)
						main_interface.sendMessage(readBufBt2[0]&0xff,readBufBt2[1]&0xff);
					break;
				}
				break;
			case MESSAGE_BT2_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				showToast("已连接到" + mConnectedDeviceName);
				break;
			case MESSAGE_BT2_TOAST_CLOSE:
				link_sta = (TextView) findViewById(R.id.action_connect);
				link_sta.setText(R.string.action_connect);
				break;
			}
		}
	};

	/**
	 * Keeps the ble_connect preference in step with the BLE state. Only isConnected sets it true
	 * and shows the connected label, and isToScan also resets the label. isConnecting, isScanning
	 * and isDisconnecting clear the flag without changing the label.
	 */
	@Override
	// BLE连接状态改变时的回调
	public void onConectionStateChange(connectionStateEnum theConnectionState) { //Once the connection state changes, take some action
		link_sta = (TextView) findViewById(R.id.action_connect);
		switch (theConnectionState) {								//Switch to the appropriate state handler function
		case isConnected:  
			showToast("Connected");
			setPref("ble_connect",true);
			link_sta.setText(R.string.action_connect_d);
			System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			break;
		case isConnecting: 
			showToast("Connecting");
			setPref("ble_connect",false);
			break;
		case isToScan:	
			showToast("Scan");
			setPref("ble_connect",false);
			link_sta = (TextView) findViewById(R.id.action_connect);
			link_sta.setText(R.string.action_connect);			
			break;
		case isScanning:	
			showToast("Scanning");
			setPref("ble_connect",false);
			break;
		case isDisconnecting:			
			showToast("isDisconnecting");
			setPref("ble_connect",false);
			break;
		default:
			break;
		}
	}

	public void onSerialReceived(byte[] getmsg) {
		// A null notification, or one shorter than two bytes, is ignored. Otherwise bytes 0 and 1
		// are forwarded like BT2 and WiFi reads.
		if(getmsg==null)return;
		if(getmsg.length>1)
		{
			// construct a string from the valid bytes in the buffer
			String readMessageBt4 = new String(getmsg, 0, getmsg.length);
			Log.e(TAG, "readMessage = " + readMessageBt4);
			switch (mSharedPref.getInt("tabSel", TAB_LINK)) {
			case TAB_LINK:
				main_interface.sendMessage(getmsg[0]&0xff,getmsg[1]&0xff);
				break;
			}
		}
	}
	/**
	 * The smart-config item shows only for the WiFi type on the link tab. The tab listener and the
	 * type-selection result call invalidateOptionsMenu so that this runs again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		Log.e(TAG, "--- onCreateOptionsMenu ---");
		MenuItem actionSmartConfig = menu
				.findItem(R.id.action_smartconfig);
		if (mSharedPref.getInt(TYPE_SEL, TYPE_SEL_DEF) == TYPE_WIFI
				&& mSharedPref.getInt(TAB_SEL, TAB_LINK) == TAB_LINK)
			actionSmartConfig.setVisible(true);
		else
			actionSmartConfig.setVisible(false);
		return true;
	}

	/**
	 * The connect item toggles per link type. WiFi: no WiFi network opens the error screen and
	 * stops the client, not connected opens WifiSetActivity for an endpoint, and connected stops
	 * the client. BT2: no adapter shows a toast, disabled asks to enable, not connected opens
	 * BT2Scan, and connected stops the service. BT4: no BLE feature shows a toast, BLE off enables
	 * it, connected closes and clears the flag, and otherwise a scan starts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_connect) {
			if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_WIFI) {
				if (!isWifiConnected()) {
					Intent act_wifi_error = new Intent(this,
							WifiErrorActivity.class);
					act_wifi_error
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(act_wifi_error);
					if (mSClient != null) {
						mSClient.stop();
						link_sta = (TextView) findViewById(R.id.action_connect);
						link_sta.setText(R.string.action_connect);
					}
				} else if (mSClient.getState() != SocketClient.WIFI_STATE_CONNECTED) {
					Intent act_wifi_set = new Intent(this,
							WifiSetActivity.class);
					act_wifi_set
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(act_wifi_set,
							REQUEST_WIFI_SET);
				} else if (mSClient != null) {
					mSClient.stop();
				}
			} else if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT2) {
				if (mBT2Adapter == null) {
					showToast("设备不支持蓝牙");
				} else if (!mBT2Adapter.isEnabled()) {
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_BT2_ENABLE);
				} else {
					if (mService.getState() != BT2Service.STATE_CONNECTED) {
						Intent bt2serverIntent = new Intent(this,
								BT2Scan.class);
						startActivityForResult(bt2serverIntent,
								REQUEST_BT2_CONNECT_DEVICE_SECURE);
					} else if (mService != null) {
						mService.stop();
					}
				}
			} else if (mSharedPref.getInt("typeSel", TYPE_SEL_DEF) == TYPE_BT4) {
				if (!getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
					// Remove BLE scan support
					showToast("BT 4.0 is not supported !");
				} else {
					// BLE support
					if ((getble()==false)) {
						// Only enables BLE; the scan or close choice happens on a later tap, once
						// getble() reports true.
						enableBLE();
						System.out.println("OPEN  DDDD..................");
					} else {
						if (mSharedPref.getBoolean(BLE_CONNECT, false)) {
							closeConnection();
							link_sta = (TextView) findViewById(R.id.action_connect);
							link_sta.setText(R.string.action_connect);
							setPref("ble_connect",false);
							System.out.println("close the bt4 connect!");
						} else {
							buttonScanOnClickProcess();
							System.out.println("scan the bt4 connect!");
						}
					}
				}
			}
		} else if (id == R.id.action_type_sel) {
			link_sta = (TextView) findViewById(R.id.action_connect);
			// Changing the link type is refused while the label shows connected, and dialog() asks
			// the user to disconnect first.
			if (!link_sta.getText().toString().equals(getString(R.string.action_connect_d))) {
				Intent type_sel = new Intent(this, TypeSel.class);
				startActivityForResult(type_sel, REQUEST_TYPR_SEL);
			} else {
				dialog();
			}
		} else if (id == R.id.action_settings) {
			// Settings opens a per-tab screen only for the link and car tabs; the other tab values
			// do nothing.
			if (mSharedPref.getInt(TAB_SEL, TAB_LINK) == TAB_LINK) {
				Intent conLink_set = new Intent(this,
						ControlLink_Set.class);
				startActivity(conLink_set);
			} else if (mSharedPref.getInt(TAB_SEL, TAB_LINK) == TAB_CAR) {
				Intent conCar_set = new Intent(this,
						ControlCar_Set.class);
				startActivity(conCar_set);
			}else if (mSharedPref.getInt(TAB_SEL, TAB_LINK) == TAB_CUBE) {
				
			}else if (mSharedPref.getInt(TAB_SEL, TAB_LINK) == TAB_SER) {

			}else if (mSharedPref.getInt(TAB_SEL, TAB_LINK) == TAB_PID) {

			}			
		} else if (id == R.id.action_about) {

		} else if (id == R.id.action_exit) {
			this.finish();
			// System.exit ends the process after finish, as the double-back path does.
			System.exit(0);
		} else if (id == R.id.action_smartconfig) {
			// Smart config needs a WiFi network; without one the WiFi error screen opens instead.
			if (isWifiConnected()){
				Intent esptouch_demo = new Intent(this, EsptouchDemoActivity.class);
				startActivity(esptouch_demo);
			}
			else{
				Intent act_wifi_error = new Intent(this,
						WifiErrorActivity.class);
				act_wifi_error
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(act_wifi_error);
			}	
		}
		// Every branch reaches this line, so the item's result comes from the superclass rather
		// than a fixed true.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Listens locally for "control-main". A max_checkBox extra of true hides the action bar and
	 * the tab bar and sets fullscreen; false or absent restores both. It is registered in onCreate
	 * and removed in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals("control-main")){
				if(intent.getBooleanExtra("max_checkBox", false)){
					showToast("最大化");
					actionBar.hide();
					rgs.setVisibility(View.GONE);
					rbtn0.setVisibility(View.INVISIBLE);
					rbtn1.setVisibility(View.INVISIBLE);
					rbtn2.setVisibility(View.INVISIBLE);
					rbtn3.setVisibility(View.INVISIBLE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}else{
					showToast("还原");
					actionBar.show();
					rgs.setVisibility(View.VISIBLE);
					rbtn0.setVisibility(View.VISIBLE);
					rbtn1.setVisibility(View.VISIBLE);
					rbtn2.setVisibility(View.VISIBLE);
					rbtn3.setVisibility(View.VISIBLE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		}
	};
	//
}
