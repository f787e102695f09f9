/*
 * Feeds literal JSON to GroupParser (wrapping EventParser) and to HeadParser, and checks the typed
 * fields they produce.
 */
package com.telterio.d3.parser.json;

import static org.junit.Assert.assertEquals;

import com.telterio.d3.data.Event;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.TelterioType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void groupParserCollectsTheListAndTheHead() throws Exception {
		Group<TelterioType> group = new GroupParser(new EventParser()).parse(new JSONObject(
				"{\"statusCode\":200,\"errorCode\":0,\"events\":[{\"Id\":\"1\",\"type\":3,\"createtime\":1700000000000,\"sn\":\"SN1\",\"title\":\"Door\"},null]}"));
		assertEquals(200, group.getStatusCode());
		assertEquals(1, group.size());
		Event event = (Event) group.get(0);
		assertEquals(3, event.getType());
		// createtime must survive as a long; 1700000000000 is beyond the int range.
		assertEquals(1700000000000L, event.getCreatetime());
		assertEquals("SN1", event.getSN());
	}

	@Test
	public void headParserKeepsTheErrorMessageBesideTheTime() throws Exception {
		Head head = new HeadParser().parse(new JSONObject("{\"errorCode\":1,\"errorMsg\":\"Camera busy\",\"time\":\"1700000000000\"}"));
		assertEquals("Camera busy", head.getErrorMsg());
		// time comes back as a string, unlike createtime in events.
		assertEquals("1700000000000", head.getTime());
	}
}
