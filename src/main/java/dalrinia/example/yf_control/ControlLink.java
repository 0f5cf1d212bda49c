/*
 * Fragment that turns the link screen's controls into byte frames and hands each one to the host
 * MainActivity's sendData. Each frame starts with a command byte read from shared preferences
 * under a "yf_link_*_value" key, falling back to a MainActivity constant. A payload follows: RGB
 * bytes from the color picker, a mode byte from the radio group, a button-bar index, an on/off
 * byte from a switch, or the LCD text bytes; the sensor button sends the command byte alone.
 * Sensor replies come back as a local "control-link" broadcast that fills in the temperature and
 * humidity labels. Button and switch labels also come from preferences and are reapplied in
 * onResume.
 */
package dalrinia.example.yf_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.onenet.OneNetApi;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

//ControlLink.java  连接控制界面
public class ControlLink extends Fragment 
{
	private static final String TAG = "ControlLink";
	/**
	 * Set in onCreate and cleared in onDestroy; every outgoing frame in this class goes through
	 * this reference's sendData.
	 */
	private static MainActivity conlink_interface = null; 
	/**
	 * Opened in onActivityCreated from the "preferences" file and read again on each send, so a
	 * command code changed in settings takes effect on the next frame without reloading this
	 * fragment.
	 */
	public SharedPreferences mSharedPref;
	//工具提示
	public static Toast mToast;
	
	OneNetApi moneNetApi;
	
	String apiKey = "ONENET_API_KEY_PLACEHOLDER";
	
	private ColorPicker picker;
	private SVBar svBar;
	private Button btn_0;
	private Button btn_1;
	private Button btn_2;
	private Button btn_3;
	private Button btn_4;
	private RadioGroup rg_colorMode; 
	
	private RadioButton radio_col0;
	private RadioButton radio_col1;
	private RadioButton radio_col2;
	private RadioButton radio_col3;
	private RadioButton radio_col4;
	private RadioButton radio_col5;
	private RadioButton radio_col6;
	private RadioButton radio_col7;
	
	
	private TextView text_sw_led;
	private TextView text_sw_buzzer;
	private TextView text_sw_relay;
	private TextView text_sw_custom;
	private Switch switch_btn_led;
	private Switch switch_btn_buzzer;
	private Switch switch_btn_relay;
	private Switch switch_btn_custom;
	
	private Button btn_getDHT;
	private TextView dht_t;
	private TextView dht_h;
	
	private Button btn_sendLcd;
	private EditText edit_lcd;
	
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		Log.d(TAG, "Link -- onAttach");
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Link -- onCreate");
		
		// The host activity must be a MainActivity, or this cast throws. The reference is static,
		// so showToast and every fragment instance share the activity set most recently; onDestroy
		// clears it.
		conlink_interface = (MainActivity)getActivity();  
		
		// Registration here pairs with unregistering in onDestroy, so the receiver lives for the
		// whole fragment, not just while its view exists.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(conlink_interface);
		mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("control-link"));
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "Link -- onCreateView");	
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.tab_con_link, container, false);
		return rootView; 
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "Link -- nActivityCreated");
		
		// Every widget below is looked up through the activity rather than this fragment's view,
		// so each id must already be in the activity's view hierarchy when this runs.
		mSharedPref = conlink_interface.getSharedPreferences("preferences", Context.MODE_PRIVATE);
				
		//获取颜色选择器  
		picker = (ColorPicker) conlink_interface.findViewById(R.id.picker);
	    svBar = (SVBar) conlink_interface.findViewById(R.id.svbar);  
	    // Attaches the saturation/value bar so that it adjusts the picker's color.
	    picker.addSVBar(svBar);
    
	    picker.setOldCenterColor(picker.getColor());
	    
	 // RGB 数据发送
	    picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener()
	    {
			@Override
			public void onColorChanged(int color) 
			{
				final int getColor = color;
				// The frame is built in a Runnable posted 1 ms later on the main thread's Handler.
				// It reads picker.getColor() at that moment, while the logged string uses the
				// color passed to onColorChanged.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{					
						// The frame is five bytes: command byte, a fixed 0, then red, green and
						// blue. Channels above 127 wrap when cast, e.g. red 200 is sent as 0xC8
						// and logged as -56.
						byte[] mes = {(byte)mSharedPref.getInt("yf_link_color_value", MainActivity.CODE_LINK_COLOR), 0, (byte)Color.red(picker.getColor()),(byte)Color.green(picker.getColor()),(byte)Color.blue(picker.getColor())};
						Log.i(TAG, "----------------------------"+ picker.getColor());
						Log.i(TAG, "RGB -- R " + mes[2] + " G "+ mes[3]+ " B " + mes[4]);
					    // The comma-separated string built below is only written to the log; it is
					    // not sent.
					    String rgb = "";
				        rgb = rgb + (byte)mSharedPref.getInt("yf_link_color_value", MainActivity.CODE_LINK_COLOR);
				        rgb += ",";
				        rgb += Color.red(getColor);
				        rgb += ",";
				        rgb += Color.green(getColor);
				        rgb += ",";
				        rgb += Color.blue(getColor);

				        conlink_interface.sendData(mes);

				        Log.d(TAG, "cccccccccc----" + rgb + "---------------");
				}}, 1);
	        }
	    });
	    
	    // Hiding the old-color half leaves only the current color shown in the picker's center.
	    picker.setShowOldCenterColor(false);
	    
	    //自定义颜色模式
	    rg_colorMode = (RadioGroup) conlink_interface.findViewById(R.id.radioGroup_colmode);  
	    radio_col0 = (RadioButton) conlink_interface.findViewById(R.id.radio_col0);
	    radio_col1 = (RadioButton) conlink_interface.findViewById(R.id.radio_col1);
	    radio_col2 = (RadioButton) conlink_interface.findViewById(R.id.radio_col2);
	    radio_col3 = (RadioButton) conlink_interface.findViewById(R.id.radio_col3);
	    radio_col4 = (RadioButton) conlink_interface.findViewById(R.id.radio_col4);
	    radio_col5 = (RadioButton) conlink_interface.findViewById(R.id.radio_col5);
	    radio_col6 = (RadioButton) conlink_interface.findViewById(R.id.radio_col6);
	    radio_col7 = (RadioButton) conlink_interface.findViewById(R.id.radio_col7);
	    rg_colorMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  		      
	        @Override  
	        public void onCheckedChanged(RadioGroup rg, int checkedId) {  
	    		//发送数据
				byte[] color_data = new byte[2];
				// Two-byte frame: command byte, then the mode byte chosen below. If checkedId
				// matches none of the eight buttons, for example -1 after the group is cleared,
				// the mode byte stays 0 and the frame is still sent.
				color_data[0] = (byte)mSharedPref.getInt("yf_link_color_value", MainActivity.CODE_LINK_COLOR);
	            
	        	// Mode 0 is the one mode that shows a toast and re-enables touch on the picker;
	        	// selecting any other mode disables picker touch.
	        	if(checkedId == radio_col0.getId()) {
	        		showToast("COLOR MODE 0!");picker.enableTouchEvent(true);
	        		color_data[1] = MainActivity.COLOR_MODE0;
	            	} 
	        	else if(checkedId == radio_col1.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE1;
	        		} 
	        	else if(checkedId == radio_col2.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE2;
	        		} 
	        	else if(checkedId == radio_col3.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE3;
	        		} 
	        	else if(checkedId == radio_col4.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE4;
	        		} 
	        	else if(checkedId == radio_col5.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE5;
	        		} 
	        	else if(checkedId == radio_col6.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE6;
	        		} 
	        	else if(checkedId == radio_col7.getId()) {picker.enableTouchEvent(false);
	        		color_data[1] = MainActivity.COLOR_MODE7;
	        		} 
	        	
	        	sendCode_Data(color_data);
	        }  
	     });  
	    
	    //遥控界面按键
	    btn_0 = (Button) conlink_interface.findViewById(R.id.button_link_0);
	    btn_1 = (Button) conlink_interface.findViewById(R.id.button_link_1);
	    btn_2 = (Button) conlink_interface.findViewById(R.id.button_link_2);
	    btn_3 = (Button) conlink_interface.findViewById(R.id.button_link_3);
	    btn_4 = (Button) conlink_interface.findViewById(R.id.button_link_4);
	    
	    // Each of the five bar buttons sends the same command byte with its own index constant;
	    // see button_bar_sendData.
	    btn_0.setOnClickListener(new View.OnClickListener()
	    { 
			@Override
			public void onClick(View v) 
			{
				button_bar_sendData(MainActivity.BUTTON_BAR0);  //发送数据
			}
	    });
	    btn_1.setOnClickListener(new View.OnClickListener()
	    { 
			@Override
			public void onClick(View v) 
			{
				button_bar_sendData(MainActivity.BUTTON_BAR1);  //发送数据
			}
	    });
	    btn_2.setOnClickListener(new View.OnClickListener()
	    { 
			@Override
			public void onClick(View v) 
			{
				button_bar_sendData(MainActivity.BUTTON_BAR2);  //发送数据
			}
	    });
	    btn_3.setOnClickListener(new View.OnClickListener()
	    { 
			@Override
			public void onClick(View v) 
			{
				button_bar_sendData(MainActivity.BUTTON_BAR3);  //发送数据
			}
	    });
	    btn_4.setOnClickListener(new View.OnClickListener()
	    { 
			@Override
			public void onClick(View v) 
			{
				button_bar_sendData(MainActivity.BUTTON_BAR4);  //发送数据
			}
	    });   
	    
	    //switch
	    text_sw_led = (TextView)conlink_interface.findViewById(R.id.text_led);
	    text_sw_buzzer = (TextView)conlink_interface.findViewById(R.id.text_buzzer);
	    text_sw_relay = (TextView)conlink_interface.findViewById(R.id.text_relay);
	    text_sw_custom = (TextView)conlink_interface.findViewById(R.id.text_custom);
	    
	    switch_btn_led = (Switch)conlink_interface.findViewById(R.id.switch_btn_led); 
	    switch_btn_buzzer = (Switch)conlink_interface.findViewById(R.id.switch_btn_buzzer); 
	    switch_btn_relay = (Switch)conlink_interface.findViewById(R.id.switch_btn_relay); 
	    switch_btn_custom = (Switch)conlink_interface.findViewById(R.id.switch_btn_custom); 
	    switch_btn_led.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				// The frame is [LED command byte, 1 when switched on or 0 when off]. The buzzer,
				// relay and custom switches below follow the same two-byte pattern with their own
				// preference keys. The cast keeps only the low 8 bits of the stored int, so a
				// stored 300 goes out as 44.
				byte[] Led_data = new byte[2];
				Led_data[0] = (byte)mSharedPref.getInt("yf_link_led_value", MainActivity.CODE_LINK_LED);
				if(isChecked == true){
					Led_data[1] = 1;
					sendCode_Data(Led_data);
				}else {
					Led_data[1] = 0;
					sendCode_Data(Led_data);
				}
			}
	    });
	    switch_btn_buzzer.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				byte[] Buzzer_data = new byte[2];
				Buzzer_data[0] = (byte)mSharedPref.getInt("yf_link_buzzer_value", MainActivity.CODE_LINK_BUZZER);
				if(isChecked == true){
					Buzzer_data[1] = 1;
					sendCode_Data(Buzzer_data);
				}else {
					Buzzer_data[1] = 0;
					sendCode_Data(Buzzer_data);
				}
			}
	    });
	   
	    switch_btn_relay.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				byte[] Relay_data = new byte[2];
				Relay_data[0] = (byte)mSharedPref.getInt("yf_link_relay_value", MainActivity.CODE_LINK_RELAY);
				if(isChecked == true){
					Relay_data[1] = 1;
					sendCode_Data(Relay_data);
				}else {
					Relay_data[1] = 0;
					sendCode_Data(Relay_data);
				}
			}
	    });
	    switch_btn_custom.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				byte[] Custom_data = new byte[2];
				Custom_data[0] = (byte)mSharedPref.getInt("yf_link_custom_value", MainActivity.CODE_LINK_CUSTOM);
				if(isChecked == true){
					Custom_data[1] = 1;
					sendCode_Data(Custom_data);
				}else {
					Custom_data[1] = 0;
					sendCode_Data(Custom_data);
				}
			}
	    });
	    
	   //传感器获取
	    btn_getDHT = (Button)conlink_interface.findViewById(R.id.btn_get_dht);
	    dht_t = (TextView)conlink_interface.findViewById(R.id.text_dht_t_val);
	    dht_h = (TextView)conlink_interface.findViewById(R.id.text_dht_h_val);
	    
	    btn_getDHT.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The temperature/humidity request is a single command byte; the reply is not read
				// here but arrives later through mReceiver.
				sendCode((byte)mSharedPref.getInt("yf_link_dht_value", MainActivity.CODE_LINK_DHT_GET));
			}
	    });
	    
	    //LCD显示
	    btn_sendLcd = (Button)conlink_interface.findViewById(R.id.button_lcd);
	    edit_lcd = (EditText)conlink_interface.findViewById(R.id.editText_lcd);
	    btn_sendLcd.setOnClickListener(new Button.OnClickListener()
	    {
			@Override
			public void onClick(View v) 
			{
				// getBytes() uses the platform default charset, so one non-ASCII character may
				// take several bytes. Example: "Hi" yields 72 and 105, and the frame becomes [LCD
				// command byte, 72, 105]; empty text sends the command byte alone.
				byte[] edit_text = edit_lcd.getText().toString().getBytes();
				byte[] cd_text = new byte[edit_text.length + 1];
				cd_text[0] = (byte)mSharedPref.getInt("yf_link_lcd_value", MainActivity.CODE_LINK_LCD_POST);
				for(int i = 1; i < edit_text.length + 1; i++)
					cd_text[i] = edit_text[i - 1];
				
				conlink_interface.sendData(cd_text);
			}
	    });
	    edit_lcd.clearFocus();
	    
	    // Labels are applied here on first setup and again in onResume, so names edited in a
	    // settings screen appear when this fragment comes back to the front.
	    setName();
	}
	
	/**
	 * Each label reads its own "yf_link_*_name" key and falls back to the string resource when the
	 * key is absent; these values change only the display text, not the bytes sent.
	 */
	private void setName()
	{
		btn_0.setText(mSharedPref.getString("yf_link_btn0_name", getString(R.string.btn_0)));
		btn_1.setText(mSharedPref.getString("yf_link_btn1_name", getString(R.string.btn_1)));
		btn_2.setText(mSharedPref.getString("yf_link_btn2_name", getString(R.string.btn_2)));
		btn_3.setText(mSharedPref.getString("yf_link_btn3_name", getString(R.string.btn_3)));
		btn_4.setText(mSharedPref.getString("yf_link_btn4_name", getString(R.string.btn_4)));
		
	    text_sw_led.setText(mSharedPref.getString("yf_link_led_name", getString(R.string.text_switch_led)));
	    text_sw_buzzer.setText(mSharedPref.getString("yf_link_buzzer_name", getString(R.string.text_switch_buzzer)));
	    text_sw_relay.setText(mSharedPref.getString("yf_link_relay_name", getString(R.string.text_switch_relay)));
	    text_sw_custom.setText(mSharedPref.getString("yf_link_custom_name", getString(R.string.text_switch_custom)));
	    
	    btn_getDHT.setText(mSharedPref.getString("yf_link_dht_name", getString(R.string.get_dht)));
	    
	    btn_sendLcd.setText(mSharedPref.getString("yf_link_lcd_name", getString(R.string.lcd_send)));
	}
	
	/**
	 * Wraps a single command byte, with no payload, into a one-element frame.
	 */
	private void sendCode(byte com)
	{
		byte[] mes = {com};
		conlink_interface.sendData(mes);
	}
	
	/**
	 * Passes the already-built frame through unchanged; callers put the command byte at index 0.
	 */
	private void sendCode_Data(byte[] data)		//代码和数据
	{
		conlink_interface.sendData(data);
	}
	
	/**
	 * Builds [button-bar command byte, barVal], so one command code is shared by all five buttons
	 * and barVal tells them apart.
	 */
	private void button_bar_sendData(byte barVal)
	{
		byte[] btnBar_data = {(byte)mSharedPref.getInt("yf_link_btnbar_value", MainActivity.CODE_LINK_BUTTON_BAR), barVal };
		sendCode_Data(btnBar_data);
	}

	@Override 
	public void onStart() 
	{	
		super.onStart();
		Log.d(TAG, "Link -- onStart");  
	}
	
	@Override 
	public void onResume() 
	{ 
		super.onResume();
		Log.d(TAG, "Link -- onResume");
		
		setName();
	}
	
	@Override 
	public void onPause() 
	{
		super.onPause();
		Log.d(TAG, "Link -- onPause");
	}
	
	@Override 
	public void onStop() 
	{
		super.onStop();
		Log.d(TAG, "Link -- onStop");
	}
	
	@Override 
	public void onDestroyView() 
	{
		super.onDestroyView();
		Log.d(TAG, "Link -- onDestroyView");
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "Link -- onDestroy");
		// Undoes the registration made in onCreate.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		// The static handle and toast would otherwise keep the destroyed activity alive.
		conlink_interface = null;
		mToast = null;
	}
	
	@Override
	public void onDetach() 
	{	
		super.onDetach();
		Log.d(TAG, "Link -- onDetach");
	}
	
	//广播接收
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Handles only the "control-link" action. Temperature and humidity arrive as int extras
	 * "dht_t" and "dht_h"; a missing extra reads as 0 and is shown as 0. If either value falls
	 * outside 0..100, a failure toast appears and the previous readings stay on screen, e.g. temp
	 * 120 with hum 40 changes nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //更新界面上的信息
            if(intent.getAction().equals("control-link")) {

				int temp = intent.getIntExtra("dht_t", 0);
				int hum = intent.getIntExtra("dht_h", 0);

				if(temp > 100 || temp < 0 || hum > 100 || hum < 0)
					showToast("获取失败！");
				else
				{
					dht_t.setText(String.valueOf(temp) + "℃");
					dht_h.setText(String.valueOf(hum) + "%");
				}
            	
            }
        }
    };
	
    //工具提示
    public static void showToast(String text) 
	{
    	// The first call creates the toast with the shared activity as context; later calls reuse
    	// it, resetting text and duration before showing it again.
    	if(mToast == null) 
    	{
    		mToast = Toast.makeText(conlink_interface, text, Toast.LENGTH_SHORT);
    	} 
    	else 
    	{
    		mToast.setText(text);
    		mToast.setDuration(Toast.LENGTH_SHORT);
    	}
		
		mToast.show();
	}
    
	/**
	 * Hides the shared toast if one exists; it does nothing before the first showToast or after
	 * onDestroy clears it.
	 */
	public void cancelToast()
	{
		if(mToast != null)
			mToast.cancel();
	}
    
}
