/*
 * Settings screen for the car tab. Tapping a list row opens PrefSetting with the car tab index and
 * the row position. Each of the two buttons asks for confirmation in a dialog and then resets
 * preferences: one resets the car tab and the other resets everything. The action bar's home
 * button closes the screen.
 */
package dalrinia.example.yf_control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

public class ControlCar_Set extends Activity {
	/**
	 * Gates the error-level trace in onCreate.
	 */
	private static final boolean D = true;
	private static final String TAG = "ControlCar_Set";
	public static Toast mToast;

	private ListView List_CarSet;
	private Button btn_init;
	private Button btn_init_all;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_con_car_set);
		if (D)
			Log.e(TAG, "++ ControlCar_Set onCreate ++");

		// Needs a theme with an action bar, because getActionBar returns null otherwise.
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		List_CarSet = (ListView) findViewById(R.id.list_car_set);
		// Starts PrefSetting without finishing this activity, so Back returns to the list.
		List_CarSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent conCar_set = new Intent(ControlCar_Set.this,
						PrefSetting.class);
				// PrefSetting receives tab index TAB_CAR and the clicked row position.
				conCar_set.putExtra("tab_c", MainActivity.TAB_CAR);
				conCar_set.putExtra("listCarSet_pos", position);
				startActivity(conCar_set);
			}
		});

		btn_init = (Button) findViewById(R.id.btn_pref_init);
		btn_init.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh dialog is built on each click. Both buttons share one listener and are
				// told apart by which.
				AlertDialog isInitialize = new AlertDialog.Builder(
						ControlCar_Set.this).create();
				isInitialize.setTitle("提示");
				isInitialize.setMessage("本操作将初始化该页面参数！");
				isInitialize.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						listener);
				isInitialize.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						listener);
				isInitialize.show();
			}

			// A field of the anonymous click listener, created once per button and reused by every
			// dialog it opens.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// Only the positive button resets. Negative falls to default and does nothing
					// beyond the dialog's own dismissal.
					case DialogInterface.BUTTON_POSITIVE:
						// The argument is the same tab index TAB_CAR passed as tab_c to PrefSetting.
						MainActivity.InitPreference(MainActivity.TAB_CAR);
						// getApplicationContext resolves to the enclosing activity's method,
						// because the anonymous classes have none of their own.
						Toast.makeText(getApplicationContext(), "完成初始化",
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}

				}
			};
		});

		btn_init_all = (Button) findViewById(R.id.btn_pref_init_all);
		btn_init_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog isInitialize = new AlertDialog.Builder(
						ControlCar_Set.this).create();
				isInitialize.setTitle("提示");
				isInitialize.setMessage("本操作将初始化软件所有参数！");
				// Same confirm-then-reset flow as the car-tab button, with its own listener.
				isInitialize.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						listener);
				isInitialize.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						listener);
				isInitialize.show();
			}

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Resets preferences for every tab, not only the car tab.
						MainActivity.InitAllPreference();
						Toast.makeText(getApplicationContext(), "完成初始化",
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}

				}
			};
		});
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
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Car -- onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Car -- onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Car -- onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// finish closes this screen. The item still goes to super, which returns its default
		// result.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
