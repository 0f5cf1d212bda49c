/*
 * Edits the five link-bar button labels and one int send value, all kept in the private
 * "preferences" store. onCreate fills the fields from stored values, falling back to defaults from
 * MainActivity arrays. It uses the "listLinkSet_pos" extra to pick the key for the send value. OK
 * writes every field back through setPref and closes the screen; Cancel closes it with nothing
 * written.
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

public class PrefSetting_LinkBtn extends Activity {
	private static final String TAG = "PrefSetting";
	private static final boolean D = true;

	private EditText editName0;
	private EditText editName1;
	private EditText editName2;
	private EditText editName3;
	private EditText editName4;
	private EditText editValue;
	private Button btnOK;
	private Button btnCancel;
	public static Toast mToast;
	public SharedPreferences mSharedPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_setting_link_btn);
		Log.e(TAG, "++ PrefSetting onCreate ++");

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// This is the same "preferences" file that TypeSel and WifiActivity open, so all three
		// screens share one store.
		mSharedPref = this.getSharedPreferences("preferences", MODE_PRIVATE);
		// 取得预制按钮点击所有初始化元素
		Intent intent = getIntent();
		// sel picks the column of MainActivity.yf_prefVal[0] used both to load and to save the
		// send value; without the extra it is 1, and an index outside that array throws
		// ArrayIndexOutOfBoundsException here at startup.
		final int sel = intent.getIntExtra("listLinkSet_pos", 1);
		// Each label field i shows the string stored under yf_btnBar_Name[i], or
		// yf_btnBar_Name_val[i] when nothing is stored yet.
		editName0 = (EditText) findViewById(R.id.edit_pref_btn0);
		editName1 = (EditText) findViewById(R.id.edit_pref_btn1);
		editName2 = (EditText) findViewById(R.id.edit_pref_btn2);
		editName3 = (EditText) findViewById(R.id.edit_pref_btn3);
		editName4 = (EditText) findViewById(R.id.edit_pref_btn4);
		// The send value field shows the int under yf_prefVal[0][sel], or 1 when that key is
		// absent; getInt throws ClassCastException if the key holds a value that is not an int.
		editValue = (EditText) findViewById(R.id.edit_pref_value);
		// 取得按钮初始化参数
		editName0.setText(mSharedPref.getString(MainActivity.yf_btnBar_Name[0],
				MainActivity.yf_btnBar_Name_val[0]));
		editName1.setText(mSharedPref.getString(MainActivity.yf_btnBar_Name[1],
				MainActivity.yf_btnBar_Name_val[1]));
		editName2.setText(mSharedPref.getString(MainActivity.yf_btnBar_Name[2],
				MainActivity.yf_btnBar_Name_val[2]));
		editName3.setText(mSharedPref.getString(MainActivity.yf_btnBar_Name[3],
				MainActivity.yf_btnBar_Name_val[3]));
		editName4.setText(mSharedPref.getString(MainActivity.yf_btnBar_Name[4],
				MainActivity.yf_btnBar_Name_val[4]));
		// 取得对应按钮发送数据
		editValue
				.setText(String.valueOf(mSharedPref.getInt(
						MainActivity.yf_prefVal[0][sel], 1)));
		// 监听按钮
		btnOK = (Button) findViewById(R.id.btn_pref_ok);
		btnCancel = (Button) findViewById(R.id.btn_pref_cancel);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value text is parsed first: text that is no int (an empty field, say) saves
				// nothing and keeps the screen open. finish() runs only after all six writes.
				int val;
				try {
					val = Integer.parseInt(editValue.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				// Each setPref call commits on its own, so saving is six separate disk commits,
				// the labels in order and then the value.
				setPref(MainActivity.yf_btnBar_Name[0], editName0.getText()
						.toString());
				setPref(MainActivity.yf_btnBar_Name[1], editName1.getText()
						.toString());
				setPref(MainActivity.yf_btnBar_Name[2], editName2.getText()
						.toString());
				setPref(MainActivity.yf_btnBar_Name[3], editName3.getText()
						.toString());
				setPref(MainActivity.yf_btnBar_Name[4], editName4.getText()
						.toString());
				// Saved under the same key read in onCreate, so reopening the screen with the same
				// position shows this value.
				setPref(MainActivity.yf_prefVal[0][sel], val);
				PrefSetting_LinkBtn.this.finish();
			}
		});
		// Leaves the store untouched, so edits made in the fields are lost.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefSetting_LinkBtn.this.finish();
			}

		});
	}

	/**
	 * commit() writes to storage synchronously before returning, so a later read sees the new
	 * string.
	 */
	public void setPref(String name, String value) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Int counterpart of the string setPref; putInt replaces whatever value the key held before.
	 */
	public void setPref(String name, int val) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(name, val);
		editor.commit();
	}

	/**
	 * These lifecycle overrides only log.
	 */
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

}
