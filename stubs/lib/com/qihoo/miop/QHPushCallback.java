// Stand-in for the push library's callback: pushes as they arrive, and the end of the connection.
package com.qihoo.miop;

import com.qihoo.miop.message.MessageData;

import java.util.List;

public interface QHPushCallback {
	void messageArrived(String topic, List<MessageData> data);

	void connectionLost(Throwable cause);
}
