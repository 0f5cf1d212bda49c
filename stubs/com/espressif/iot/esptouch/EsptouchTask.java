/*
 * Stand-in for the Wi-Fi module maker's ESP-Touch smart-config library, which no registry the
 * build uses serves. It keeps only what EsptouchDemoActivity calls: a task built from the access
 * point's SSID, BSSID, password and hidden flag, and executeForResults(count), which tells the
 * devices these over UDP and returns the devices that answered.
 *
 * Datagram sent to the devices, again and again (every SEND_INTERVAL ms) until `count` devices
 * have answered or the timeout passes:
 *   byte 0   flags: bit 0 set when the SSID is hidden
 *   then three fields, each one length byte followed by that many UTF-8 bytes:
 *            the SSID, the access point's BSSID (text, e.g. "aa:bb:cc:dd:ee:ff"), the password
 * Answer a device sends back to the datagram's source address and port:
 *   its own BSSID as ASCII text; the device's IP address is the answer's source address.
 *   A device that answers again is counted once.
 *
 * Settings (system properties, read when the task runs):
 *   esptouch.target   address the datagrams go to, default 255.255.255.255 (broadcast)
 *   esptouch.port     their port, default 8266
 *   esptouch.timeout  how long to wait for the answers, in ms, default 60000
 */
package com.espressif.iot.esptouch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask {
	private static final long SEND_INTERVAL = 100;

	private final byte[] mDatagram;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(isSsidHidden ? 1 : 0);
		for (String field : new String[] { apSsid, apBssid, apPassword }) {
			byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
			out.write(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		mDatagram = out.toByteArray();
	}

	/** Blocks until expectTaskResultCount devices answered or the timeout passed. */
	public List<Result> executeForResults(int expectTaskResultCount) throws IOException {
		InetAddress target = InetAddress.getByName(System.getProperty("esptouch.target", "255.255.255.255"));
		int port = Integer.getInteger("esptouch.port", 8266);
		long end = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 60000);
		List<Result> results = new ArrayList<Result>();
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			long nextSend = 0;
			long now;
			while (results.size() < expectTaskResultCount && (now = System.currentTimeMillis()) < end) {
				if (now >= nextSend) {
					socket.send(new DatagramPacket(mDatagram, mDatagram.length, target, port));
					nextSend = now + SEND_INTERVAL;
				}
				socket.setSoTimeout((int) Math.max(1, Math.min(nextSend, end) - now));
				answer.setLength(64);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String bssid = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
				boolean known = false;
				for (Result r : results) {
					known |= r.getBssid().equals(bssid);
				}
				if (!known) {
					results.add(new Result(bssid, answer.getAddress()));
				}
			}
		} finally {
			socket.close();
		}
		return results;
	}

	/** One device that answered. */
	public static class Result {
		private final String mBssid;
		private final InetAddress mInetAddress;

		Result(String bssid, InetAddress inetAddress) {
			mBssid = bssid;
			mInetAddress = inetAddress;
		}

		public String getBssid() {
			return mBssid;
		}

		public InetAddress getInetAddress() {
			return mInetAddress;
		}
	}
}
