package dalrinia.example.yf_bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

// SKELETON: to be filled in (issue 5)
public class BT2Service {
	public BT2Service(Context context, Handler handler) {}
	public synchronized int getState() { return 0; }
	public synchronized void connect(BluetoothDevice device, boolean secure) {}
	public void write(byte[] out) {}
	public synchronized void stop() {}
}
