/*
 * Signs a test account in through TelterioHttpApi and stores its token, then binds cameras to it.
 * bind makes the Wi-Fi payload with a fresh timestamp, lets CloudServer hear it for a serial
 * number, binds with that same timestamp and reads the camera back through camera, which also
 * refreshes the cached list. The constructor must come first, since every instance call uses the
 * session it stores. row and settings are static and work only on screens.
 */
package com.telterio.d3.ui;

import static com.telterio.sso.SignIn.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.FileUtil;

import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.CloudServer;

/** An account signed in to the cloud stand-in as the app stores it after login, its cameras and their screens. */
public final class CloudAccount {
	public final TelterioHttpApi api;
	private final String qid;

	/** /app/login with the passport's qid, q and t, then the token stored as AuthorizeUtil does. */
	public CloudAccount(String qid) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		api = new TelterioHttpApi(app);
		this.qid = qid;
		UserTokenInfo token = new UserTokenInfo();
		token.u = "user" + qid;
		token.qid = qid;
		token.q = "Q" + qid;
		token.t = "T" + qid;
		// The session id returned by login is stored with the token in AccUtil, so later api calls
		// and screens run as this qid.
		String sid = api.doLogin(new JSONObject().put("qid", qid).put("q", token.q).put("t", token.t)).getSessionId();
		AccUtil.getInstance(app).setUserToken(token, sid);
	}

	/** The home Wi-Fi's settings for a camera of this account (qid), stamped now as the Wi-Fi screen does. */
	static Wifi wifi(String qid) {
		Wifi wifi = new Wifi();
		wifi.setSSID("home");
		wifi.setPASSWORD("secret123");
		wifi.setAUTHTYPE(3);
		wifi.setQID(qid);
		// This timestamp is what bind later sends as ts, so the heard payload and the bind request
		// must come from the same Wifi object.
		wifi.setTIMESTAMP(System.currentTimeMillis());
		return wifi;
	}

	/** The camera hears this account's Wi-Fi payload and is bound; returns it as the camera list shows and caches it. */
	Camera bind(String sn) throws Exception {
		Wifi wifi = wifi(qid);
		CloudServer.cameraHears(wifi.getQRcode(), sn);
		// An error code other than 0 fails the test here, instead of returning a camera that was
		// never bound.
		assertEquals(0, api.doBindDevice(new JSONObject().put("ts", "" + wifi.getTIMESTAMP())).getErrorCode());
		return camera(sn);
	}

	/** The account's camera as the list now shows it, saved to the list cache as the camera list screen does. */
	Camera camera(String sn) {
		ArrayList<Camera> cameras = api.dogetDevices();
		// The whole list is cached before searching, so the cache is updated even when sn is not
		// found and null is returned.
		FileUtil.saveCameras(cameras, RuntimeEnvironment.getApplication());
		for (Camera c : cameras) {
			if (c.getSN().equals(sn)) {
				return c;
			}
		}
		return null;
	}

	/** The shown row of the camera with this serial number, or null. */
	static View row(ListView list, String sn) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView serial = list.getChildAt(i).findViewById(R.id.camera_sn);
			// Rows without a camera_sn view are skipped. Only the list's attached children are
			// searched, so a camera scrolled out of view gives null.
			if (serial != null && serial.getText().toString().equals(sn)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The camera's settings screen as its row opens it, once the settings have loaded. */
	static ActivityController<CameraSettingsActivity> settings(Camera camera) throws InterruptedException {
		ActivityController<CameraSettingsActivity> screen = Robolectric.buildActivity(CameraSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CameraSettingsActivity.class).putExtra("camera", camera)).setup();
		await(() -> screen.get().findViewById(R.id.settings_view).getVisibility() == View.VISIBLE);
		return screen;
	}
}
