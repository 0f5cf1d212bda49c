/*
 * Fragment that inflates the tab_con_btn layout and only logs each lifecycle callback. onCreate
 * stores the host activity, cast to MainActivity, in a static field, and the static showToast uses
 * that field as the Toast context. showToast therefore relies on onCreate having run, and
 * onDestroy clears both static fields.
 */
package dalrinia.example.yf_control;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

public class ControlBtn extends Fragment {
	private static final String TAG = "ControlLink";
	/**
	 * Shared by every instance. showToast creates it on first use and reuses it afterwards.
	 */
	public static Toast mToast;

	private static MainActivity conbtn_interface = null;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "Btn -- onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Btn -- onCreate");
		// The field is static so the static showToast can reach the activity. The cast throws
		// ClassCastException if the host is not a MainActivity.
		conbtn_interface = (MainActivity) this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "Btn -- onCreateView");
		// Passing false leaves attaching to the fragment manager, while container still supplies
		// the layout params.
		View v = inflater.inflate(R.layout.tab_con_btn, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "Btn -- onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Btn -- onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Btn -- onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Btn -- onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Btn -- onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "Btn -- onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Btn -- onDestroy");
		// The static handle and toast would otherwise keep the destroyed activity alive.
		conbtn_interface = null;
		mToast = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "Btn -- onDetach");
	}

	/**
	 * The first call builds the Toast from the stored activity. Later calls change the text and
	 * duration of that same Toast, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	public static void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(conbtn_interface, text,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Only hides the message. The Toast object is kept, so the next showToast reuses it.
	 */
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
}
