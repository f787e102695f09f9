// Stand-in for the push library's client: a TCP line protocol to the push server (uid line out, one JSON push per line in).
package com.qihoo.miop;

import android.content.Context;

import com.qihoo.miop.message.MessageData;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class QHPushClient {
	private static final String HOST = "push.camera-service.example";
	private static final int PORT = 5222;
	private static final int CONNECT_TIMEOUT = 20000;

	private final String mUid;
	private final int mRetry;
	private volatile Socket mSocket;
	private volatile boolean mWorking;

	/** keepAlive (seconds) is left to TCP keep-alive; retry is how many times connect tries. */
	public QHPushClient(String uid, int keepAlive, int retry) {
		mUid = uid;
		mRetry = Math.max(1, retry);
	}

	/** Blocks until the server has taken the uid line. */
	public void connect(Context context) throws IOException {
		IOException failure = null;
		for (int i = 0; i < mRetry; i++) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT);
				socket.setKeepAlive(true);
				OutputStream out = socket.getOutputStream();
				out.write((mUid + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				mSocket = socket;
				mWorking = true;
				return;
			} catch (IOException e) {
				socket.close();
				failure = e;
			}
		}
		throw failure;
	}

	/** Reads pushes on a background thread; the end of the stream or stopPushService reports connectionLost. */
	public void asynStartLoop(final QHPushCallback callback) {
		Thread loop = new Thread("QHPushClient") {
			@Override
			public void run() {
				Throwable cause;
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						if (!line.isEmpty()) {
							callback.messageArrived(mUid, Collections.singletonList(new MessageData(line.getBytes(StandardCharsets.UTF_8))));
						}
					}
					cause = new EOFException("push server closed the connection");
				} catch (IOException e) {
					cause = e;
				}
				mWorking = false;
				callback.connectionLost(cause);
			}
		};
		loop.setDaemon(true);
		loop.start();
	}

	public boolean isWorking() {
		return mWorking;
	}

	public void stopPushService() {
		mWorking = false;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
		}
	}
}
