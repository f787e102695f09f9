// Stand-in for the push library's message: the body of one push.
package com.qihoo.miop.message;

public class MessageData {
	private final byte[] mBody;

	public MessageData(byte[] body) {
		mBody = body;
	}

	public byte[] getBodyBytes() {
		return mBody;
	}
}
