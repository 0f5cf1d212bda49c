/*
 * Turns two on-screen joysticks, or the accelerometer, into three-byte control packets sent
 * through the host MainActivity. onActivityCreated finds the views, gets the sensor manager and
 * wires the listeners. Stick listeners map positions onto 0..255 with 128 as centre, and they send
 * only while gravity mode is off. Gravity mode maps tilt onto the same range, sends it and moves
 * the sticks to mirror the tilt. sendMes drops a pair equal to the last one. Pause, stop and
 * destroy unregister the sensor, and onResume re-registers it while its checkbox stays checked.
 */
package dalrinia.example.yf_control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;
import dalrinia.firetech.android.joystick.JoystickView;
import dalrinia.firetech.android.joystick.OnJoystickMovedListener;

public class ControlCar extends Fragment {
	private static final String TAG = "ControlCar";

	/**
	 * Set in onCreate and cleared in onDestroy. It is the context for preferences, sensors, view
	 * lookup, broadcasts and sending.
	 */
	static MainActivity concar_interface = null;

	private JoystickView mrocker_throttle = null;
	private JoystickView mrocker_direction = null;

	public SharedPreferences mSharedPref;
	private CheckBox checkBox_maxSize;
	private CheckBox checkBox_gravity;
	public static Toast mToast;

	/**
	 * Last value from each stick, starting at the centre 128. Each listener sends both, so the
	 * other axis keeps its last value.
	 */
	private int th_x = 128, di_y = 128;
	/**
	 * Last pair passed to sendMes. It starts at 0, so the first centred pair (128, 128) differs
	 * and is sent.
	 */
	private int old_th_x = 0, old_di_y = 0;
	/**
	 * True only while the accelerometer listener is registered. It decides whether the sticks or
	 * the tilt drive sendMes.
	 */
	private boolean enable_gravity = false;
	private SensorManager mSensorManager = null;
	private Sensor gv_sensor;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "Car -- onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Car -- onCreate");
		concar_interface = (MainActivity) this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "Car -- onCreateView");
		View v = inflater.inflate(R.layout.tab_con_car, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "Car -- onActivityCreated");
		// Views are looked up through the activity rather than the fragment's own view, so they
		// must already be in the activity's hierarchy by this callback.
		mSharedPref = concar_interface.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		mSensorManager = (SensorManager) concar_interface.getSystemService(Context.SENSOR_SERVICE);
		gv_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		checkBox_maxSize = (CheckBox) concar_interface
				.findViewById(R.id.checkBox_max_size);
		checkBox_maxSize
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Goes through LocalBroadcastManager, so only receivers in this process
						// registered for "control-main" get the checked state.
						Intent intent = new Intent("control-main");
						if (isChecked == true) {
							intent.putExtra("max_checkBox", true);
						} else {
							intent.putExtra("max_checkBox", false);
						}
						LocalBroadcastManager.getInstance(concar_interface)
								.sendBroadcast(intent);
					}
				});

		mrocker_throttle = (JoystickView) concar_interface.findViewById(R.id.rocker_throttle);
		mrocker_direction = (JoystickView) concar_interface.findViewById(R.id.rocker_direction);
		// 设置左右两个摇杆参数
		initJoyStick(mrocker_direction, OR_VERTICAL, R.drawable.joystick_bg_vert);
		initJoyStick(mrocker_throttle, OR_HORIZONTAL, R.drawable.joystick_bg_horiz);
		// 摇杆监听函数
		mrocker_throttle.setOnJostickMovedListener(throttle_listener);
		mrocker_direction.setOnJostickMovedListener(direction_listener);

		checkBox_gravity = (CheckBox) concar_interface
				.findViewById(R.id.checkBox_gravity);
		checkBox_gravity
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The return of enable_GV picks the message. Unchecking also recentres
						// both stick drawings through moveUi(0, 0).
						if (isChecked == true) {
							if (enable_GV(true) == true)
								showToast("重力感应启用");
							else
								showToast("重力感应启用失败");
						} else {
							enable_GV(false);
							moveUi(0, 0);
							showToast("关闭重力感应");
						}
					}
				});
	}

	/**
	 * Registered and unregistered only through enable_GV. It forwards the three accelerometer axes
	 * to gravity_control.
	 */
	final SensorEventListener gv_lsn = new SensorEventListener() {
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				Log.i(TAG, "onSensorChanged");
				final float X = sensorEvent.values[0];
				final float Y = sensorEvent.values[1];
				final float Z = sensorEvent.values[2];
				gravity_control(X, Y, Z);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.i(TAG, "onAccuracyChanged");
		}
	};

	public void gravity_control(float x, float y, float z) {
		Log.d(TAG, "gravity");
		int X, Y, thx, diy, ui_x, ui_y;
		// Tilt is clamped to ±6 and mapped linearly. x = 3 gives map(3, 0, 6, 128, 255) = 191.5,
		// cast to 191. x = -3 gives 64. Exactly 0, or NaN (all comparisons false), falls to the
		// else branch and gives 128.
		if (x > 0.0f && x <= 6.0f) {
			X = (int) map(x, 0.0f, 6.0f, 128.0f, 255.0f);
		} else if (x > 6.0f) {
			X = 255;
		} else if (x >= -6.0f && x < 0.0f) {
			X = (int) map(x, -6.0f, 0.0f, 0.0f, 128.0f);
		} else if (x < -6.0f) {
			X = 0;
		} else {
			X = 128;
		}

		if (y > 0.0f && y <= 6.0f) {
			Y = (int) map(y, 0.0f, 6.0f, 128.0f, 255.0f);
		} else if (y > 6.0f) {
			Y = 255;
		} else if (y >= -6.0f && y < 0.0f) {
			Y = (int) map(y, -6.0f, 0.0f, 0.0f, 128.0f);
		} else if (y < -6.0f) {
			Y = 0;
		} else {
			Y = 128;
		}

		// Dead zone. Values strictly between 108 and 148 snap to 128. For example, x = 0.5 maps to
		// 138 and becomes 128, while x = 1.0 maps to 149 and is kept.
		if ( X > 128-20 && X < 128+20){
			thx = 128;
		}
		else{
			thx = X;
		}
		
		if ( Y > 128-20 && Y < 128+20 ){
			diy = 128 ;
		}else{
			diy = Y;
		}
		
		// The drawing offset has the opposite sign and spans -128..128. x = 3 gives -64, which is
		// the stick offset that the throttle listener maps to about 191.
		if (x > 0.0f && x <= 6.0f) {
			ui_x = (int) map(x, 0.0f, 6.0f, 0.0f, -128.0f);
		} else if (x > 6.0f) {
			ui_x = -128;
		} else if (x >= -6.0f && x < 0.0f) {
			ui_x = (int) map(x, -6.0f, 0.0f, 128.0f, 0.0f);
		} else if (x < -6.0f) {
			ui_x = 128;
		} else {
			ui_x = 0;
		}

		if (y > 0.0f && y <= 6.0f) {
			ui_y = (int) map(y, 0.0f, 6.0f, 0.0f, -128.0f);
		} else if (y > 6.0f) {
			ui_y = -128;
		} else if (y >= -6.0f && y < 0.0f) {
			ui_y = (int) map(y, -6.0f, 0.0f, 128.0f, 0.0f);
		} else if (y < -6.0f) {
			ui_y = 128;
		} else {
			ui_y = 0;
		}

		Log.i(TAG, "direction " + diy + " thorttle " + thx);
		// Mapping always runs, but nothing is sent or drawn unless gravity mode is on.
		if (enable_gravity == true) {
			sendMes(thx, diy);
			moveUi(ui_x, ui_y);
		}
	}

	/**
	 * Each stick moves only along its own axis, and the other coordinate is held at 0.
	 */
	private void moveUi(int x, int y) {
		mrocker_throttle.setMove(x, 0);
		mrocker_direction.setMove(0, y);
	}

	/**
	 * Returns the result of registerListener; enable_gravity is set only when the listener was
	 * registered, so the sticks keep sending without an accelerometer.
	 */
	private boolean enable_GV(boolean enable) {
		if (enable == true) {
			enable_gravity = mSensorManager.registerListener(gv_lsn, gv_sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			return enable_gravity;
		} else {
			// Can be called repeatedly by the lifecycle callbacks when nothing is registered, and
			// always reports true.
			enable_gravity = enable;
			mSensorManager.unregisterListener(gv_lsn);
			return true;
		}
	}

	/**
	 * Linear rescale with no clamping. map(3, 0, 6, 0, -128) = 3 * -128 / 6 + 0 = -64.
	 */
	float map(float x, float in_min, float in_max, float out_min, float out_max) {
		return (x - in_min) * (out_max - out_min) / (in_max - in_min)
				+ out_min;
	}

	/**
	 * Int arguments from the stick listeners resolve to this overload, so division truncates
	 * toward zero. map(-64, -128, 0, 255, 128) = 64 * -127 / 128 + 255 = -63 + 255 = 192.
	 */
	long map(long x, long in_min, long in_max, long out_min, long out_max) {
		return (x - in_min) * (out_max - out_min) / (in_max - in_min)
				+ out_min;
	}

	OnJoystickMovedListener throttle_listener = new OnJoystickMovedListener() {
		@Override
		public void onMoved(int x, int y) {
			// Right of centre runs 128 down to 0 and left runs 128 up to 255. x = 64 gives 64, x =
			// -64 gives 192, and 0 gives 128.
			th_x = (int) (x > 0 ? map(x, 0, 128, 128, 0)
					: (x < 0 ? map(x, -128, 0, 255, 128) : 128));
			// th_x is updated even in gravity mode, so the stick value is current when gravity
			// mode is turned off.
			if (enable_gravity == false) {
			sendMes(th_x, di_y);
			Log.i(TAG, "mrocker_throttle  "+th_x);
			}
		}
	};

	OnJoystickMovedListener direction_listener = new OnJoystickMovedListener() {
		@Override
		public void onMoved(int x, int y) {
			// Same mapping as the throttle, but on y. Up (negative y) gives values above 128.
			di_y = (int) (y > 0 ? map(y, 0, 128, 128, 0)
					: (y < 0 ? map(y, -128, 0, 255, 128) : 128));
			if (enable_gravity == false) {
			sendMes(th_x, di_y);
			Log.i(TAG, "mrocker_direction  "+di_y);
			}
		}
	};

	/**
	 * The packet holds the code stored under "yf_car_Control" (default MainActivity.CODE_CAR),
	 * then throttle, then direction. The casts keep the low 8 bits, so 255 logs as -1 in the
	 * second log line.
	 */
	private void sendMes(int data_X, int data_Y) {
		if (data_X != old_th_x || data_Y != old_di_y) {
			Log.i(TAG, "senddata-- thorttle " + data_X + " direction " + data_Y);
			// 数据由3个字节组成
			byte[] Car_data = new byte[] {
					(byte) mSharedPref.getInt("yf_car_Control", MainActivity.CODE_CAR),
					(byte) data_X, (byte) data_Y };
			Log.i(TAG, "senddata-- thorttle " + Car_data[1] + " direction "
					+ Car_data[2]);
			concar_interface.sendData(Car_data);
		}
		// Updated even when nothing was sent. In that case the values are equal anyway.
		old_th_x = data_X;
		old_di_y = data_Y;
	}

	private void initJoyStick(JoystickView joy, int orientation, int bg_resId) {
		joy.setOrientation(orientation);
		joy.setBackground(bg_resId);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Car -- onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Car -- onResume");
		// onPause turned the sensor off, so it is re-registered if the checkbox is still checked.
		// checkBox_gravity is set in onActivityCreated, which runs first.
		if (enable_gravity == false && this.checkBox_gravity.isChecked() == true) {
			enable_GV(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Car -- onPause");
		// Stops sensor events while the fragment is not in the foreground. onStop, onDestroyView
		// and onDestroy repeat the call.
		enable_GV(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Car -- onStop");
		enable_GV(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "Car -- onDestroyView");
		enable_GV(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Car -- onDestroy");
		enable_GV(false);
		// The static handle and toast would otherwise keep the destroyed activity alive.
		concar_interface = null;
		mToast = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "Car -- onDetach");
	}

	/**
	 * Same reuse pattern as other tabs. A new message replaces the one on screen, and it needs
	 * concar_interface from onCreate.
	 */
	public static void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(concar_interface, text,
					Toast.LENGTH_SHORT);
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
	 * Orientation codes handed to JoystickView.setOrientation through initJoyStick.
	 */
	public static final int OR_BOTH = 0;
	public static final int OR_VERTICAL = 1;
	public static final int OR_HORIZONTAL = 2;
}
