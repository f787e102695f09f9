package com.telterio.d3.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.data.AllSetting;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.parser.json.HeadParser;
import com.telterio.d3.utils.AccUtil;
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

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class TelterioHttpApiTest {

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/** Signs in as AuthorizeUtil does: /app/login with the passport's qid, q and t, then the token is stored. */
	private static TelterioHttpApi signIn(String qid) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TelterioHttpApi api = new TelterioHttpApi(app);
		UserTokenInfo token = new UserTokenInfo();
		token.qid = qid;
		token.q = "Q" + qid;
		token.t = "T" + qid;
		String sid = api.doLogin(new JSONObject().put("qid", qid).put("q", token.q).put("t", token.t)).getSessionId();
		AccUtil.getInstance(app).setUserToken(token, sid);
		return api;
	}

	/** The camera hears the Wi-Fi payload of that account and time stamp, and the app claims it. */
	private static int bind(TelterioHttpApi api, String qid, long ts, String sn) throws Exception {
		Wifi wifi = new Wifi();
		wifi.setSSID("home");
		wifi.setPASSWORD("secret123");
		wifi.setAUTHTYPE(3);
		wifi.setQID(qid);
		wifi.setTIMESTAMP(ts);
		CloudServer.cameraHears(wifi.getQRcode(), sn);
		return api.doBindDevice(new JSONObject().put("ts", "" + ts)).getErrorCode();
	}

	@Test
	public void boundCameraIsListed() throws Exception {
		TelterioHttpApi api = signIn("1001");
		assertEquals(412, api.doBindDevice(new JSONObject().put("ts", "71")).getErrorCode());
		assertEquals(0, bind(api, "1001", 71, "SN1001"));
		Group<Camera> cameras = api.dogetDevices();
		assertEquals(0, cameras.getErrorCode());
		assertEquals(1, cameras.size());
		assertEquals("SN1001", cameras.get(0).getSN());
		assertEquals(Camera.State.ONLINE, cameras.get(0).getState());
	}

	@Test
	public void changedSettingIsReadBack() throws Exception {
		TelterioHttpApi api = signIn("1002");
		bind(api, "1002", 72, "SN1002");
		JSONObject light = new JSONObject().put("key", TelterioHttpApi.COMMAND[TelterioHttpApi.CMD_SETTING_LED])
				.put("value", 0).put("sn", "SN1002");
		assertEquals(0, api.doSetDevice(light).getErrorCode());
		AllSetting settings = api.dogetSettings(new JSONObject().put("sn", "SN1002"));
		assertEquals(0, settings.getErrorCode());
		assertEquals(0, settings.getLight());
		assertEquals(1, settings.getAlarm());
	}

	@Test
	public void endedSessionReachesTheCredentialsBroadcast() throws Exception {
		TelterioHttpApi api = signIn("1003");
		assertEquals(0, api.doLogout(new JSONObject()).getErrorCode());
		assertNull(api.dogetDevices());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.telterio.d3.TELTERIO_CREDENTIALS", last.getAction());
		assertEquals(452, last.getIntExtra("ErrorCode", 0));
	}

	@Test
	public void failuresMapToTheirErrorCodes() throws Exception {
		HttpApi http = new HttpApiWithBasicAuth(RuntimeEnvironment.getApplication(), "com.telterio.d3");
		assertEquals(-2, http.getExceptionCode(new JSONException("bad reply")));
		assertEquals(-8, http.getExceptionCode(new SSLException("handshake")));
		assertEquals(-4, http.getExceptionCode(new IOException("reset")));
		assertEquals(-5, http.getExceptionCode(new telterioAesException("key")));
		Head head = (Head) http.getError(new HeadParser(), 503, null);
		assertEquals(503, head.getStatusCode());
		assertEquals(-1, head.getErrorCode());
	}
}
