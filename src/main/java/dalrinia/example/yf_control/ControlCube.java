/*
 * Fragment that inflates the tab_con_cube layout and only logs each lifecycle callback, under the
 * same log tag as the button tab. onCreate stores the host activity in a static field, and the
 * static showToast uses that field as the context for one shared Toast. onDestroy clears both
 * fields, so showToast relies on being called between onCreate and onDestroy.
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

public class ControlCube extends Fragment {
	private static final String TAG = "ControlLink";
	/**
	 * Shared by every instance of this class and separate from the other tabs' toasts. It is
	 * created lazily by showToast.
	 */
	public static Toast mToast;

	private static MainActivity concube_interface = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "Color -- onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Color -- onCreate");
		// Static so showToast can reach it without an instance; onDestroy clears it. The cast
		// throws ClassCastException if the host is not a MainActivity.
		concube_interface = (MainActivity) this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "Color -- onCreateView");
		// Passing false leaves attaching to the fragment manager, while container still supplies
		// the layout params.
		View v = inflater.inflate(R.layout.tab_con_cube, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "Color -- onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Color -- onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Color -- onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Color -- onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Color -- onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "Color -- onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Color -- onDestroy");
		// The static handle and toast would otherwise keep the destroyed activity alive.
		concube_interface = null;
		mToast = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "Color -- onDetach");
	}

	/**
	 * The first call builds the Toast from the stored activity. Later calls only update its text
	 * and duration, so a new message replaces the one on screen instead of queueing behind it.
	 */
	public static void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(concube_interface, text,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Hides the current message but keeps the Toast object for reuse by showToast.
	 */
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
}
