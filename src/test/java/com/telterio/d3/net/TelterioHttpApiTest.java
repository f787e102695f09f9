/*
 * Covers two error paths of the HTTP layer: a call made after logout returns null and sends the
 * credentials broadcast with an error code, and getExceptionCode maps each exception class to a
 * fixed negative code.
 */
package com.telterio.d3.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.ui.CloudAccount;
import com.telterio.sso.SignIn;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelterioHttpApiTest {

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	@Test
	public void endedSessionReachesTheCredentialsBroadcast() throws Exception {
		TelterioHttpApi api = new CloudAccount("1003").api;
		// Logout must return error code 0; the following device request then runs on the ended
		// session.
		assertEquals(0, api.doLogout(new JSONObject()).getErrorCode());
		assertNull(api.dogetDevices());
		// Only the most recent broadcast is checked, the one the failed request sent.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.telterio.d3.TELTERIO_CREDENTIALS", last.getAction());
		assertEquals(452, last.getIntExtra("ErrorCode", 0));
	}

	@Test
	public void failuresMapToTheirErrorCodes() throws Exception {
		HttpApi http = new HttpApiWithBasicAuth(RuntimeEnvironment.getApplication(), "com.telterio.d3");
		// SSLException is a subclass of IOException, so the test also pins that it keeps its own
		// code instead of the I/O one.
		assertEquals(-2, http.getExceptionCode(new JSONException("bad reply")));
		assertEquals(-8, http.getExceptionCode(new SSLException("handshake")));
		assertEquals(-4, http.getExceptionCode(new IOException("reset")));
		assertEquals(-5, http.getExceptionCode(new telterioAesException("key")));
	}
}
