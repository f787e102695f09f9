package com.telterio.d3.parser.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telterio.d3.data.Event;
import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.exception.telterioCredentialsException;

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
		assertEquals(1700000000000L, event.getCreatetime());
		assertEquals("SN1", event.getSN());
	}

	@Test
	public void credentialErrorsThrowFromHeadAndGroupParsers() throws Exception {
		for (Parser<?> parser : new Parser<?>[] { new HeadParser(), new FirmwareParser(), new GroupParser(new EventParser()) }) {
			try {
				parser.parse(new JSONObject("{\"errorCode\":442,\"errorMsg\":\"expired\"}"));
				fail(parser.getClass().getSimpleName());
			} catch (telterioCredentialsException e) {
				assertEquals(442, e.getErrorCode());
			}
		}
	}

	@Test
	public void firmwareParserReadsTheNestedFirmware() throws Exception {
		Firmware firmware = new FirmwareParser().parse(new JSONObject(
				"{\"errorCode\":0,\"firmware\":{\"status\":1,\"compel\":1,\"newVersion\":\"2.0\",\"version\":\"1.0\",\"appVersion\":\"1.2\"}}"));
		assertEquals(1, firmware.getStatus());
		assertEquals(1, firmware.getCompel());
		assertEquals("2.0", firmware.getNewVersion());
		assertEquals("1.0", firmware.getCurFmversion());
		assertEquals("1.2", firmware.getAppVersion());
	}
}
