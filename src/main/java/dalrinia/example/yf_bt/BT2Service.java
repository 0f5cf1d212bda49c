package dalrinia.example.yf_bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import dalrinia.example.yf_link.MainActivity;

// 此模块为蓝牙2.0模块的串口(SPP)客户端实现模块
public class BT2Service {
	// Member fields
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private Handler mHandler;
	private int mState;
	private static final String TAG = "BT2Service";
	private static final boolean D = true;
	// 串口服务(SPP)的UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	public static final int STATE_FAILED = 4; // connection failed

	public BT2Service(Context context, Handler handler) {
		mState = STATE_NONE;
		mHandler = handler;
	}

	// 设置连接状态，并发送给主activity (arg1 为新状态)
	private synchronized void setState(int state) {
		if (D)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(MainActivity.MESSAGE_BT2_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	// 返回当前连接状态
	public synchronized int getState() {
		return mState;
	}

	// 启动连接线程，连接不在UI线程中进行
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		if (D)
			Log.d(TAG, "connect to: " + device);
		// 取消连接线程
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// 取消连接管理线程
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectThread = new ConnectThread(device, secure);
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	// 启动连接管理线程
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		if (D)
			Log.d(TAG, "connected");
		mConnectThread = null;
		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
		// 状态之后再发设备名称，主界面最后显示的提示是设备名称
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_BT2_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// 停止所有线程
	public synchronized void stop() {
		if (D)
			Log.d(TAG, "stop");
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(STATE_NONE);
	}

	// Write; writes made while not CONNECTED are dropped
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	// 连接失败，最终状态为 FAILED
	private synchronized void connectionFailed(ConnectThread t) {
		// stop() 或新的 connect() 已取消此线程时不再报告
		if (mConnectThread != t)
			return;
		mConnectThread = null;
		setState(STATE_FAILED);
	}

	// 连接丢失
	private synchronized void connectionLost(ConnectedThread t) {
		// stop() 已关闭此连接时不再报告
		if (mConnectedThread != t)
			return;
		mConnectedThread = null;
		t.cancel();
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_BT2_TOAST_CLOSE);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.TOAST, "设备连接丢失");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_NONE);
	}

	// 连接线程
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		/**
		 * The socket is made here, before run(), so cancel() from another thread can close it and
		 * end a blocking connect.
		 */
		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				if (secure) {
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
			} catch (IOException e) {
				Log.e(TAG, "socket create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectThread");
			if (mmSocket == null) {
				connectionFailed(this);
				return;
			}
			try {
				// This is a blocking call and will only return on a successful connection or an
				// exception
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect() failed", e);
				cancel();
				connectionFailed(this);
				return;
			}
			synchronized (BT2Service.this) {
				// 连接期间已被 stop() 或新的 connect() 取消
				if (mConnectThread != this) {
					cancel();
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	// 数据连接收发线程
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			Log.d(TAG, "create ConnectedThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			int bytes;
			try {
				while (true) {
					// 每次读取使用新的缓冲区；主界面直接取第0、1字节为温度、湿度，不解析帧
					byte[] buffer = new byte[1024];
					bytes = mmInStream.read(buffer);
					if (bytes < 0)
						break; // 流已结束
					mHandler.obtainMessage(MainActivity.MESSAGE_BT2_READ, bytes,
							-1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
			}
			connectionLost(this);
		}

		// Write to the connected OutStream; each write is echoed to the handler
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mHandler.obtainMessage(MainActivity.MESSAGE_BT2_WRITE, -1, -1,
						buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
