package dalrinia.example.yf_bt_4;

import android.support.v4.app.FragmentActivity;

// SKELETON: to be filled in (issue 6)
public abstract class BleLibrary extends FragmentActivity {
	public enum connectionStateEnum { isNull, isScanning, isToScan, isConnecting, isConnected, isDisconnecting }

	public abstract void onConectionStateChange(connectionStateEnum theConnectionState);

	public abstract void onSerialReceived(byte[] theString);

	public void onCreateProcess() {}
	public void onResumeProcess() {}
	public void onPauseProcess() {}
	public void onStopProcess() {}
	public void onDestroyProcess() {}
	public boolean getble() { return false; }
	public void enableBLE() {}
	public void buttonScanOnClickProcess() {}
	public void serialSend(byte[] theString) {}
	public void closeConnection() {}
}
