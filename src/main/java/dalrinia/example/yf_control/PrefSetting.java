/*
 * Edits one stored setting chosen by the caller's intent extras: tab_c picks the kind and
 * listLinkSet_pos picks the entry. For the link tab it shows a name and an int value, whose keys
 * come from MainActivity's yf_prefName and yf_prefVal tables. For the car tab it shows a fixed
 * label and the int stored under "yf_car_Control". OK writes the fields back to the private
 * "preferences" file through setPref and closes, while Cancel just closes.
 */
package dalrinia.example.yf_control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

public class PrefSetting extends Activity {
	private static final String TAG = "PrefSetting";
	/**
	 * Compile-time switch for the debug log line in onCreate.
	 */
	private static final boolean D = true;
	public SharedPreferences mSharedPref;

	private Button btnOK, btnCancel;
	private EditText editName, editValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pref_setting);
		if (D)
			Log.e(TAG, "++ PrefSetting onCreate ++");

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		mSharedPref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);

		Intent getdata = getIntent();
		// Both extras default to 0 when the caller leaves them out.
		final int tab = getdata.getIntExtra("tab_c", 0);
		final int pos = getdata.getIntExtra("listLinkSet_pos", 0);

		editName = (EditText) findViewById(R.id.edit_pref_name);
		editValue = (EditText) findViewById(R.id.edit_pref_value);
		mSharedPref.getAll();
		if (tab == MainActivity.TAB_LINK) {
			// "xxxxxx" is shown when no name is stored yet. pos indexes the key tables directly,
			// so it must lie within the row for this tab, or an ArrayIndexOutOfBoundsException
			// follows.
			editName.setText(mSharedPref.getString(
					MainActivity.yf_prefName[tab][pos], "xxxxxx"));
			// The first entry's name is shown but cannot be changed.
			if (pos == 0)
				editName.setEnabled(false);
			editValue.setText(String.valueOf(mSharedPref.getInt(
					MainActivity.yf_prefVal[tab][pos], 0)));
		} else if (tab == MainActivity.TAB_CAR) {
			editName.setText("joystick Code");
			editName.setEnabled(false);
			// Falls back to MainActivity.CODE_CAR when no car code has been stored yet.
			editValue.setText(String.valueOf(mSharedPref.getInt(
					"yf_car_Control", MainActivity.CODE_CAR)));
		}

		btnOK = (Button) findViewById(R.id.btn_pref_ok);
		btnCancel = (Button) findViewById(R.id.btn_pref_cancel);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Value text that is no int (an empty field, say) saves nothing and keeps the screen
				// open. Any tab other than 0 or 1 saves nothing and just closes.
				try {
					if (tab == MainActivity.TAB_LINK) {
						// Parsing comes before both writes, so a bad number leaves the stored name
						// untouched as well as the value.
						int val = Integer.parseInt(editValue.getText().toString());
						setPref(MainActivity.yf_prefName[tab][pos], editName
								.getText().toString());
						setPref(MainActivity.yf_prefVal[tab][pos], val);
					} else if (tab == MainActivity.TAB_CAR) {
						setPref("yf_car_Control",
								Integer.parseInt(editValue.getText().toString()));

					} else if (tab == MainActivity.TAB_BTN) {

					} else if (tab == MainActivity.TAB_SER) {

					}
				} catch (NumberFormatException e) {
					return;
				}
				finish();
			}

		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	public void setPref(String name, String str) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(name, str);
		// commit writes synchronously and returns only when done, so each saved value is already
		// stored before the OK handler calls finish.
		editor.commit();
	}

	public void setPref(String name, int val) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(name, val);
		editor.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Link -- onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Link -- onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Link -- onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Link -- onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Link -- onDestroy");
	}

	public static Toast mToast;

}
