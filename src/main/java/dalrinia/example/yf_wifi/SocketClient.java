package dalrinia.example.yf_wifi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import dalrinia.example.yf_link.MainActivity;

// 此模块为wifi连接模块的tcp客户端实现模块
public class SocketClient {
	// Member fields
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private Handler mHandler;
	public int linkStatus = 0;
	private static final String TAG = "Service";
	private static final boolean D = true;
	// Constants that indicate the current connection state
	public static final int WIFI_STATE_NONE = 0; // we're doing nothing
	public static final int WIFI_STATE_LISTEN = 1; // ready for a new
													// connection
	public static final int WIFI_STATE_CONNECTING = 2; // now initiating an
														// outgoing connection
	public static final int WIFI_STATE_CONNECTED = 3; // now connected to a
														// remote device
	public static final int WIFI_STATE_FAILED = 4; // connection failed
	public static final int WIFI_STATE_CLOSE = 5; // connection closed

	/**
	 * These are the receive parser states. c_state and the frame fields below persist between
	 * reads, so a frame split across several reads still parses.
	 */
	public static final int IDLE = 0;
	public static final int HEADER_START = 1;
	public static final int HEADER_M = 2;
	public static final int HEADER_ARROW = 3;
	public static final int HEADER_SIZE = 4;
	public static final int HEADER_CMD = 5;
	public static final int HEADER_ERR = 6;

	int inbuf_size = 256;
	byte cmd;// byte占1字节，8位数据
	int readPos;
	int c_state = IDLE;
	boolean err_rcvd = false;

	byte checksum = 0;
	int offset = 0;
	int dataSize = 0;
	/**
	 * Holds only the data bytes of the current frame. dataSize is at most 255, so a frame fits in
	 * 256.
	 */
	byte[] inBuf = new byte[inbuf_size];

	public SocketClient(Context context, Handler handler) {
		linkStatus = WIFI_STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Reads little-endian from inBuf at readPos and advances readPos by 4. Bytes 0x01 0x02 0x00
	 * 0x00 give 0x0201 = 513.
	 */
	int read32() {
		return (inBuf[readPos++] & 0xff)
				+ ((inBuf[readPos++] & 0xff) << 8)
				+ ((inBuf[readPos++] & 0xff) << 16)
				+ ((inBuf[readPos++] & 0xff) << 24);
	}

	int read16() {
		return (inBuf[readPos++] & 0xff) + (inBuf[readPos++] << 8);
	}

	/**
	 * Returns an unsigned 0..255 and advances readPos by 1.
	 */
	int read8() {
		return inBuf[readPos++] & 0xff;
	}

	// 设置连接状态
	private synchronized void setState(int state) {
		if (D)
			Log.d(TAG, "setState() " + linkStatus + " -> " + state);
		// Every state change is also posted to the handler as MESSAGE_WIFI_STATE_CHANGE, with the
		// new state in arg1.
		linkStatus = state;

		// 发送连接状态消息给主activity
		mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_STATE_CHANGE, state, -1).sendToTarget();
	}

	// 返回当前连接状态
	public synchronized int getState() {
		return linkStatus;
	}

	// 取消所有线程，回到等待连接状态
	public synchronized void start() {
		if (D)
			Log.d(TAG, "start");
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
		// Ends in LISTEN, not NONE; connectionFailed and connectionLost come back through here.
		setState(WIFI_STATE_LISTEN);
	}

	// 启动连接线程
	public synchronized void connect(String site, int port) {
		if (D)
			Log.d(TAG, "connecting");

		// 取消连接线程
		if (linkStatus == WIFI_STATE_CONNECTING) {
			// A previous attempt is cancelled only while the state is still CONNECTING.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		// 取消连接管理线程
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(site, port);
		setState(WIFI_STATE_CONNECTING);
		mConnectThread.start();
	}

	// 启动连接管理线程
	public synchronized void connected(Socket msock, String msite, int mport) {
		if (D)
			Log.d(TAG, "connected");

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

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(msock);
		mConnectedThread.start();
		// Send the name of the connected device back to the UI Activity
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_TCP_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.TCPIP_NAME, msite + String.valueOf(mport));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(WIFI_STATE_CONNECTED);
	}

	// 关闭
	public synchronized void close() {
		if (D)
			Log.d(TAG, "close: ");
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
		// close() and stop() differ only in the state they report: CLOSE versus NONE.
		setState(WIFI_STATE_CLOSE);
	}

	// 停止所有线程
	public synchronized void stop() {
		if (D)
			Log.d(TAG, "stop");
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
		setState(WIFI_STATE_NONE);
	}

	// Write
	public void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// Writes made while not CONNECTED, or before connected() has made the connected thread,
			// are dropped without error.
			if (linkStatus != WIFI_STATE_CONNECTED || mConnectedThread == null)
				return;
			// The reference is copied under the lock and the write happens outside it. A blocking
			// send therefore does not hold the monitor that setState and the control methods need.
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	// 连接失败
	private void connectionFailed() {
		// Posted as MESSAGE_WIFI_TOAST with the text under TOAST; a lost link uses
		// MESSAGE_WIFI_TOAST_CLOSE the same way.
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.TOAST, "不能连接设备");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Start the service over to restart listening mode
		start();
	}

	// 连接丢失
	private void connectionLost() {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_TOAST_CLOSE);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.TOAST, "设备连接丢失");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Start the service over to restart listening mode
		start();
	}

	// 连接线程
	private class ConnectThread extends Thread {
		private final Socket mmSocket;
		private final String msite;
		private final int mport;
		private InetSocketAddress address = null;

		/**
		 * The socket is made here, before run(), so cancel() from another thread can close it and
		 * end a blocking connect.
		 */
		public ConnectThread(String site, int port) {
			msite = site;
			mport = port;
			// Get a TCPSocket for connection with the given TCPDevice
			mmSocket = new Socket();
			address = new InetSocketAddress(msite, mport);
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectThread");
			try {
				// Waits at most 1500 ms. A timeout is an IOException, so the socket is closed and
				// connectionFailed runs.
				mmSocket.connect(address, 1500);
				if (mmSocket.isConnected()) {
					System.out.println("Client is created!  site:" + msite
							+ " port:" + mport);
					setState(WIFI_STATE_CONNECTED);
				} else {
					System.out.println("Client is create failure");
					setState(WIFI_STATE_FAILED);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				connectionFailed();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Log.e(TAG,
							"unable to close()  socket during connection failure",
							e2);
				}
				synchronized (SocketClient.this) {
					// A thread that connect, stop or close has cancelled reports nothing.
					if (mConnectThread == this)
						connectionFailed();
				}
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (SocketClient.this) {
				// Cleared under the lock before connected(). Otherwise connected() would cancel
				// this thread and close the socket it just opened.
				mConnectThread = null;
			}

			// Start the connected thread
			connected(mmSocket, msite, mport);
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect, socket failed", e);
			}
		}
	}

	// 数据连接收发线程
	private class ConnectedThread extends Thread {
		private final Socket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		public ConnectedThread(Socket socket) {
			Log.d(TAG, "create ConnectedThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output TCPstreams, using temp objects
			// because member streams are final
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			// Both stay null if the socket could not supply its streams.
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {

			Log.i(TAG, "BEGIN mConnectedThread");
			int bytes;
			// 帧格式: '$' 'M' '>' size cmd data... checksum
			while (true) {
				try {
					// read() waits for the next byte and gives -1 once the server has closed the link.
					while ((bytes = mmInStream.read()) >= 0) {

						// '$', 'M', '>' must arrive in that order; any other byte sends the parser
						// back to IDLE.
						if (c_state == IDLE) {
							c_state = (bytes == '$') ? HEADER_START : IDLE;
							Log.i(TAG, " $ Right Read,it is " + bytes);
						} else if (c_state == HEADER_START) {
							c_state = (bytes == 'M') ? HEADER_M : IDLE;
							Log.i(TAG, " M Right Read,it is " + bytes);
						} else if (c_state == HEADER_M) {
							c_state = (bytes == '>') ? HEADER_ARROW : IDLE;
						} else if (c_state == HEADER_ARROW) {
							if (bytes > inbuf_size) {
								c_state = IDLE;
								continue;
							}
							// The size byte seeds the checksum and resets offset and readPos for
							// the new frame.
							dataSize = bytes & 0xff;
							Log.i(TAG, "dataSize is " + dataSize);
							// Initialize variables
							readPos = 0;
							offset = 0;
							checksum = 0;
							checksum ^= (bytes & 0xff);
							c_state = HEADER_SIZE;// 到这里，cmd指令未提取出来，
													// 继续读输入流下一位为命令
						} else if (c_state == HEADER_SIZE) {
							cmd = (byte) (bytes & 0xff);
							checksum ^= (bytes & 0xff);
							c_state = HEADER_CMD;
							Log.i(TAG, " c_state = HEADER_SIZE ");

						} else if (c_state == HEADER_CMD
								&& offset < dataSize) {
							// checksum 为 size、cmd 及所有数据字节的异或
							checksum ^= (bytes & 0xff);
							// inBuf 只保存数据字节
							inBuf[offset++] = (byte) (bytes & 0xff);

							Log.i(TAG,
									" c_state = HEADER_CMD , offset < dataSize");
						} else if (c_state == HEADER_CMD
								&& offset >= dataSize) {
							Log.i(TAG,
									" c_state = HEADER_CMD , offset >= dataSize");

							// checksum is size ^ cmd ^ every data byte. For size 0x02, cmd 0x64
							// and data 0x01 0x02 it is 0x65, which must equal this final byte. On
							// a mismatch the frame is only logged and dropped.
							if ((checksum & 0xff) != (bytes & 0xff)) {
								Log.i(TAG, "invalid checksum for command "
										+ (cmd & 0xff) + ": "
										+ (checksum & 0xff) + " expected, got "
										+ (bytes & 0xff));
								String buf;
								buf = "<" + (cmd & 0xff) + " "
										+ (dataSize & 0xff) + "> {";
								Log.i(TAG, buf);
								for (int i = 0; i < dataSize; i++) {
									if (i != 0) {
										buf = " ";
										Log.i(TAG, buf);
									}
									buf = "" + (inBuf[i] & 0xff);
									Log.i(TAG, buf);
								}
								Log.i(TAG, "} [" + bytes + "]");
								Log.i(TAG, new String(inBuf, 0, dataSize));
							} else {
								if (err_rcvd) {
									Log.i(TAG,
											"Copter did not understand request type "
													+ err_rcvd);
								}

								// Sent as MESSAGE_WIFI_READ with arg1=dataSize and obj a copy of the data
								// bytes, since the next frame refills inBuf.
								mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_READ,
										dataSize, -1, Arrays.copyOf(inBuf, dataSize)).sendToTarget();
								Log.i(TAG, " cmd is " + cmd);
								Log.i(TAG, " back message to main activity "
										+ inBuf);

							}
							// Whether the frame was good or bad, the parser now waits for a new
							// '$'.
							c_state = IDLE;
						}
					}
					throw new IOException("closed by the server");
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
					synchronized (SocketClient.this) {
						// A thread that connect, connected, stop or close has cancelled reports nothing.
						if (mConnectedThread == this) {
							connectionLost();
							// Start the service over to restart listening mode
							SocketClient.this.start();
						}
					}
					break;
				}
			}
		}

		/**
		 * Write to the connected OutTCPStream.
		 * 
		 * @param buffer
		 *            The bytes to write
		 */
		public void write(byte[] buffer) {
			try {
				// Each successful write is echoed to the handler as MESSAGE_WIFI_WRITE, with the sent
				// array.
				mmOutStream.write(buffer);
				// Share the sent message back to the UI Activity
				mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_WRITE, -1,
						-1, buffer).sendToTarget();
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

	public static void main(String[] args) throws Exception {

	}
}
