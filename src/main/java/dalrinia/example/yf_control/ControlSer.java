/*
 * Shows the tab_con_ser layout as a fragment and logs each lifecycle step, with no widgets wired.
 * Like the PID tab, it keeps the hosting MainActivity in a static field from onCreate to onDestroy
 * and uses it as the context of one shared toast.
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

public class ControlSer extends Fragment {
	private static final String TAG = "ControlLink";
	/**
	 * Private and static, and only showToast reads it, so toasts work only while a fragment
	 * instance sits between onCreate and onDestroy.
	 */
	private static MainActivity conser_interface = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "Ser -- onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Ser -- onCreate");
		// The cast throws ClassCastException under any host other than MainActivity.
		conser_interface = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View convertView = null;
		Log.d(TAG, "Ser -- onCreateView");
		convertView = inflater.inflate(R.layout.tab_con_ser, container, false);

		return convertView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "Ser -- onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Ser -- onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Ser -- onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Ser -- onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Ser -- onStop");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "Ser -- onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Ser -- onDestroy");
		// The static handle and toast would otherwise keep the destroyed activity alive.
		conser_interface = null;
		mToast = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "Ser -- onDetach");
	}

	public static Toast mToast;

	/**
	 * The first call builds the toast from the static activity; later calls reuse it, swapping the
	 * text and resetting the duration, so messages replace each other rather than queue.
	 */
	public static void showToast(final String sMsg) {
		if (mToast == null) {
			mToast = Toast.makeText(conser_interface, sMsg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(sMsg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
}
