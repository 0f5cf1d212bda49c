/*
 * Lets the user pick up to six integer values with seek bars and send the switched-on ones to the
 * host activity as one text line. Each seek bar has its own check box that switches it on or off.
 * onCreate stores the hosting MainActivity in a static field, and onActivityCreated then finds the
 * widgets through that activity and wires their listeners. Check boxes set the c_ flags, seek bars
 * set the matching int fields and their labels, and the send button hands those fields to
 * send_pid_data. The same static activity handle is the context for the shared toast, and
 * onDestroy clears both.
 */
package dalrinia.example.yf_control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

public class ControlPID extends Fragment {
	private static final String TAG = "ControlPID";
	/**
	 * Static so that the static showToast can reach the activity without an instance; it is set in
	 * onCreate and cleared in onDestroy, so it is null outside that span.
	 */
	static MainActivity conpid_interface = null;

	public SharedPreferences mSharedPref;

	private CheckBox c_pid_p, c_pid_i, c_pid_d, c_pid_kp, c_pid_ki, c_pid_kd;
	private SeekBar pid_p, pid_i, pid_d, pid_kp, pid_ki, pid_kd;
	private TextView t_pid_p, t_pid_i, t_pid_d, t_pid_kp, t_pid_ki, t_pid_kd;
	private Button pid_send;

	/**
	 * Last progress reported by each seek bar; each stays 0 until its own seek bar fires
	 * onProgressChanged.
	 */
	private int p, i, d, kp, ki, kd;
	/**
	 * Whether each value goes into the sent line; each mirrors its check box, read once during
	 * setup and then kept in step by the check box listeners.
	 */
	private boolean c_p, c_i, c_d, c_kp, c_ki, c_kd;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "PID -- onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "PID -- onCreate");

		// The cast throws ClassCastException under any host other than MainActivity, which the
		// rest of the class relies on for sendData and as a Context.
		conpid_interface = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View convertView = null;
		Log.d(TAG, "PID -- onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		convertView = inflater.inflate(R.layout.tab_con_pid, container, false);

		return convertView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "PID -- onActivityCreated");

		mSharedPref = conpid_interface.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		// Widgets are looked up on the activity, not on the fragment's own view; this works
		// because onActivityCreated runs after onCreateView, when the inflated layout is already
		// part of the activity's view tree.
		c_pid_p = (CheckBox) conpid_interface
				.findViewById(R.id.checkBox_pid_p);
		pid_p = (SeekBar) conpid_interface.findViewById(R.id.seekBar_pid_p);
		c_pid_i = (CheckBox) conpid_interface
				.findViewById(R.id.checkBox_pid_i);
		pid_i = (SeekBar) conpid_interface.findViewById(R.id.seekBar_pid_i);
		c_pid_d = (CheckBox) conpid_interface
				.findViewById(R.id.checkBox_pid_d);
		pid_d = (SeekBar) conpid_interface.findViewById(R.id.seekBar_pid_d);
		c_pid_kp = (CheckBox) conpid_interface
				.findViewById(R.id.checkBox_pid_kp);
		pid_kp = (SeekBar) conpid_interface.findViewById(R.id.seekBar_pid_kp);
		c_pid_ki = (CheckBox) conpid_interface
				.findViewById(R.id.checkBox_pid_ki);
		pid_ki = (SeekBar) conpid_interface.findViewById(R.id.seekBar_pid_ki);
		c_pid_kd = (CheckBox) conpid_interface
				.findViewById(R.id.checkBox_pid_kd);
		pid_kd = (SeekBar) conpid_interface.findViewById(R.id.seekBar_pid_kd);

		t_pid_p = (TextView) conpid_interface.findViewById(R.id.tv_pid_p_c);
		t_pid_i = (TextView) conpid_interface.findViewById(R.id.tv_pid_i_c);
		t_pid_d = (TextView) conpid_interface.findViewById(R.id.tv_pid_d_c);
		t_pid_kp = (TextView) conpid_interface.findViewById(R.id.tv_pid_kp_c);
		t_pid_ki = (TextView) conpid_interface.findViewById(R.id.tv_pid_ki_c);
		t_pid_kd = (TextView) conpid_interface.findViewById(R.id.tv_pid_kd_c);

		// Seeds the flags from the layout's initial check states, because the listeners below fire
		// only on later changes.
		c_p = c_pid_p.isChecked();
		c_i = c_pid_i.isChecked();
		c_d = c_pid_d.isChecked();
		c_kp = c_pid_kp.isChecked();
		c_ki = c_pid_ki.isChecked();
		c_kd = c_pid_kd.isChecked();

		// Unchecking disables the seek bar but keeps its last value in p; the flag alone decides
		// whether that value is sent. The other five check box and seek bar pairs below follow the
		// same pattern.
		c_pid_p
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked == true) {
							pid_p.setEnabled(true);
							c_p = true;
						} else {
							pid_p.setEnabled(false);
							c_p = false;
						}
					}
				});

		pid_p
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// progress stays within the seek bar's range as set by the layout, and the
						// label shows the same number.
						p = progress;
						t_pid_p.setText(String.valueOf(p));
					}
				});
		c_pid_i
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked == true) {
							pid_i.setEnabled(true);
							c_i = true;
						} else {
							pid_i.setEnabled(false);
							c_i = false;
						}
					}
				});

		pid_i
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						i = progress;
						t_pid_i.setText(String.valueOf(i));
					}
				});
		c_pid_d
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked == true) {
							pid_d.setEnabled(true);
							c_d = true;
						} else {
							pid_d.setEnabled(false);
							c_d = false;
						}
					}
				});

		pid_d
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						d = progress;
						t_pid_d.setText(String.valueOf(d));

					}
				});
		c_pid_kp
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked == true) {
							pid_kp.setEnabled(true);
							c_kp = true;
						} else {
							pid_kp.setEnabled(false);
							c_kp = false;
						}
					}
				});

		pid_kp
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						kp = progress;
						t_pid_kp.setText(String.valueOf(kp));

					}
				});
		c_pid_ki
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked == true) {
							pid_ki.setEnabled(true);
							c_ki = true;
						} else {
							pid_ki.setEnabled(false);
							c_ki = false;
						}
					}
				});

		pid_ki
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						ki = progress;
						t_pid_ki.setText(String.valueOf(ki));

					}
				});
		c_pid_kd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked == true) {
							pid_kd.setEnabled(true);
							c_kd = true;
						} else {
							pid_kd.setEnabled(false);
							c_kd = false;
						}
					}
				});

		pid_kd
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						kd = progress;
						t_pid_kd.setText(String.valueOf(kd));

					}
				});
		// send data
		pid_send = (Button) conpid_interface
				.findViewById(R.id.button_pid_send);
		pid_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passes the current field values; send_pid_data decides from the flags which of
				// them go into the message.
				send_pid_data(p, i, d, kp, ki, kd);
			}
		});

	}

	// Builds "S" followed by each enabled value and a comma, ended by CRLF
	private void send_pid_data(int s_p, int s_i, int s_d, int s_kp, int s_ki,
			int s_kd) {

		// Values always appear in the order p, i, d, kp, ki, kd, whichever are on. With p=12 and
		// d=3 enabled and the rest off, the result is "S12,3,\r\n", so every value, the last
		// included, is followed by a comma.
		String pid = "";
		pid += "S";
		if (c_p) {
			pid += String.valueOf(s_p);
			pid += ",";
		}
		if (c_i) {
			pid += String.valueOf(s_i);
			pid += ",";
		}
		if (c_d) {
			pid += String.valueOf(s_d);
			pid += ",";
		}
		if (c_kp) {
			pid += String.valueOf(s_kp);
			pid += ",";
		}
		if (c_ki) {
			pid += String.valueOf(s_ki);
			pid += ",";
		}
		if (c_kd) {
			pid += String.valueOf(s_kd);
			pid += ",";
		}
		pid += "\r\n";
		// With every check box off the string is just "S\r\n", and nothing is sent.
		if (!pid.equals("S\r\n")) {
			// Hands the finished line to the activity; how it is delivered is up to
			// MainActivity.sendData.
			conpid_interface.sendData(pid);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "PID -- onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "PID -- onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "PID -- onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "PID -- onStop");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "PID -- onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "PID -- onDestroy");
		// The static handle and toast would otherwise keep the destroyed activity alive.
		conpid_interface = null;
		mToast = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "PID -- onDetach");
	}

	/**
	 * One toast is shared by all calls, so a new message replaces the text of the current toast
	 * instead of queuing another one.
	 */
	public static Toast mToast;

	/**
	 * The first call builds the toast with the static activity as context, and later calls reuse
	 * it with new text and a short duration. It needs conpid_interface to be set, so call it only
	 * between onCreate and onDestroy.
	 */
	public static void showToast(final String sMsg) {
		if (mToast == null) {
			mToast = Toast.makeText(conpid_interface, sMsg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(sMsg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Hides the shared toast if one has been made; before the first showToast it does nothing.
	 */
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
}
