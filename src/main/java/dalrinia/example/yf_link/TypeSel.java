/*
 * Shows the connection-type list and returns the chosen type to its caller as the "type_sel" int
 * extra with RESULT_OK. A tap on the row at position p returns p+1, matching TYPE_WIFI, TYPE_BT2
 * and TYPE_BT4. A press outside the window or the back key instead returns the int stored under
 * "typeSel". The checkbox mirrors the boolean "noTip" in the shared "preferences" store and writes
 * it on every toggle.
 */
package dalrinia.example.yf_link;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

public class TypeSel extends Activity {
	private static final String TAG = "TypeSel";
	private static final boolean D = true;
	// Member fields
	private ListView List_typeSel;
	public SharedPreferences mSharedPref;
	private CheckBox cheBox_notip;
	// 连接方式
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_BT2 = 2;
	public static final int TYPE_BT4 = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_sel);
		Log.e(TAG, "++ TypeSel onCreate ++");
		// SharedPreferences存储器
		mSharedPref = this.getSharedPreferences("preferences", MODE_PRIVATE);
		// 列表
		List_typeSel = (ListView) findViewById(R.id.list_type_options);
		cheBox_notip = (CheckBox) findViewById(R.id.type_checkBox);
		// check选择框的初始化
		cheBox_notip.setChecked(mSharedPref.getBoolean("noTip", false));

		cheBox_notip
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes at once rather than on exit, so the choice holds however the
						// screen is dismissed.
						if (isChecked)
							setPref("noTip", true);
						else
							setPref("noTip", false);
					}
				});

		List_typeSel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 数据传送主界面
				Intent intent = new Intent(TypeSel.this, MainActivity.class);
				// Example: a tap on the third row has position 2, so type_sel is 3, which is
				// TYPE_BT4.
				intent.putExtra("type_sel", position+1);// sel_id标识连接类型：1.wifi连接
														// 2.bluetooth2.0 3.blue4.0
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

		});
	}

	public void setPref(String name, boolean bool) {

		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(name, bool);
		editor.commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press outside the window counts as dismissing. The stored "typeSel" is returned,
			// or TYPE_WIFI if none is stored, so the caller never gets a result without a
			// type.
			if (isOutOfBounds(TypeSel.this, event)) {
				Intent intent_sel = new Intent(TypeSel.this, MainActivity.class);
				intent_sel.putExtra("type_sel", mSharedPref.getInt("typeSel", TYPE_WIFI));// 默认wifi
				setResult(Activity.RESULT_OK, intent_sel);
				finish();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/*
	 * onTouchEvent()辅助函数，用于辅助判断手指按下的点是否在对话框的外部
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		// Touch coordinates are relative to the window, so inside spans 0 to the decor view's
		// size, and the density-scaled slop widens that on each side. Example: slop 16 and width
		// 600 put x = 610 inside and x = 617 or x = -17 outside.
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "onkeydown ---- " + event.getKeyCode());
		// BACK 返回
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent_sel = new Intent(TypeSel.this, MainActivity.class);
			intent_sel.putExtra("type_sel", mSharedPref.getInt("typeSel", TYPE_WIFI));// 默认wifi
			setResult(Activity.RESULT_OK, intent_sel);
			finish();
			return true;
		}
		// Any other key returns false without calling super, reporting it as unhandled.
		return false;
	}

}
