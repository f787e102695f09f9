// Stand-in for the camera cloud service (https://api.camera-service.example) that TelterioHttpApi calls; not the real service.
package standin.cloud;

/*
 * Keys (RSA 2048, 100 years). CA, then the server key (server.p12 beside this file, which also
 * trusts the CA for the client certificate), then the client key into the app's asset
 * kclient11.keystore (BKS; BC = the bcprov-jdk18on jar Robolectric brings). The CA key is not kept.
 *  keytool -genkeypair -alias ca -keyalg RSA -dname "CN=Camera Service Stand-in CA" -ext bc:c -validity 36500 -keystore ca.p12 -storepass castore
 *  keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass castore -file ca.pem
 *  keytool -genkeypair -alias server -keyalg RSA -dname CN=api.camera-service.example -validity 36500 -keystore server.p12 -storepass standin
 *  keytool -certreq -alias server -keystore server.p12 -storepass standin | keytool -gencert -alias ca -keystore ca.p12 -storepass castore
 *      -ext san=dns:api.camera-service.example -validity 36500 -rfc > server.pem
 *  cat ca.pem server.pem > chain.pem; keytool -importcert -alias server -file chain.pem -keystore server.p12 -storepass standin
 *  keytool -importcert -alias ca -file ca.pem -keystore server.p12 -storepass standin
 *  (the same genkeypair/certreq/gencert/importcert steps for alias client, CN=mpc_ipcam_and, no -ext, in client.p12, storepass clientstore)
 *  keytool -importkeystore -srckeystore client.p12 -srcstorepass clientstore -srcalias client -destkeystore kclient11.keystore
 *      -deststoretype BKS -providerpath BC -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider
 *      -deststorepass RELEASE_KEYSTORE_PASSWORD -destkeypass KEYSTORE_PASSWORD
 *  keytool -importcert -alias ca -file ca.pem -keystore kclient11.keystore -storetype BKS -providerpath BC
 *      -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -storepass RELEASE_KEYSTORE_PASSWORD
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Host;
import standin.push.PushServer;

/**
 * Serves every /app/ path of TelterioHttpApi from state kept here: sessions by sid, cameras by
 * serial number with their owner (qid), settings, events and share, and what each account
 * collected. The static methods act as a camera does on its own.
 */
public class CloudServer implements Function<Object[], Object> {
	private static final String FIRMWARE = "cam.1.1.0"; // the app shows what follows the first dot
	private static final String SERVER = "127.0.0.1";

	private static class Cam {
		String sn, owner, title, description = "", version = "cam.1.0.0";
		boolean online;
		Map<String, Integer> settings = new LinkedHashMap<>(Map.of("light", 1, "sound", 50, "alarm", 1, "SetCamera", 1, "SetMic", 50));
		List<JSONObject> events = new ArrayList<>(); // newest first
		JSONObject share;
		List<JSONObject> members = new ArrayList<>(); // family sharing: Id, ShareQid (as invited), status, code, qid
		Map<String, List<JSONObject>> plans = new HashMap<>(); // workplan or alarmplan -> plans
		int plansMade;
		JSONArray areas = new JSONArray();
	}

	private final Map<String, String> sessions = new HashMap<>(); // sid -> qid
	private final Map<String, String[]> profiles = new HashMap<>(); // qid -> {mail, phone}
	private final Map<String, Set<String>> collected = new HashMap<>();
	private final Map<String, List<String>> feedback = new HashMap<>();
	private final Map<String, Cam> cams = new LinkedHashMap<>();
	private final Map<String, String[]> heard = new HashMap<>(); // ts -> {qid, sn}
	private final Map<String, JSONObject> invites = new HashMap<>(); // share code -> member not yet joined
	private int shares;
	private long clock;
	private volatile boolean down;

	/** Starts this server on 127.0.0.1:443 and the push server, once a JVM. */
	public static void start() {
		instance();
	}

	/** A camera hears the Wi-Fi payload (Wifi.getQRcode()), joins and reports it to the cloud. */
	public static void cameraHears(String payload, String sn) {
		instance().apply(new Object[] {"hears", payload, sn});
	}

	/** A camera reports an event: 3 motion, 4 sound. */
	public static void cameraEvent(String sn, int type) {
		instance().apply(new Object[] {"event", sn, type});
	}

	public static void cameraOnline(String sn, boolean online) {
		instance().apply(new Object[] {"online", sn, online});
	}

	/** The share code the service texted to the account (phone number) last invited to a camera. */
	public static String inviteCode(String account) {
		return (String) instance().apply(new Object[] {"code", account});
	}

	/** The account's mail and phone as the account service knows them (shown on a 409 bind). */
	public static void profile(String qid, String mail, String phone) {
		instance().apply(new Object[] {"profile", qid, mail, phone});
	}

	/** The value the camera last got for a setDevice key, or null. */
	public static Integer setting(String sn, String key) {
		return (Integer) instance().apply(new Object[] {"setting", sn, key});
	}

	/** While false the service is down: every request gets HTTP 503. */
	public static void reachable(boolean up) {
		instance().apply(new Object[] {"reachable", "", up});
	}

	private static Function<Object[], Object> instance() {
		return Host.once("standin.cloud", CloudServer::new);
	}

	private CloudServer() throws Exception {
		PushServer.start();
		char[] pass = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = CloudServer.class.getResourceAsStream("server.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// Conscrypt: once a test runs, Robolectric puts it first among the providers, and the JDK's TLS then fails
		SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(SERVER, 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = tls.getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/app/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private void handle(HttpExchange x) throws IOException {
		if (down) {
			x.sendResponseHeaders(503, -1);
			x.close();
			return;
		}
		JSONObject reply;
		try {
			JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("YOUR_AES_KEY".getBytes(StandardCharsets.UTF_8), 16), "AES"));
			String plain = new String(aes.doFinal(Base64.getMimeDecoder().decode(body.getString("parad"))), StandardCharsets.UTF_8);
			synchronized (this) {
				reply = answer(x.getRequestURI().getPath().substring("/app/".length()), new JSONObject(plain));
			}
		} catch (Exception e) {
			e.printStackTrace();
			x.sendResponseHeaders(400, -1);
			x.close();
			return;
		}
		if (reply == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(200, out.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject answer(String path, JSONObject r) throws Exception {
		String qid = r.optString("qid");
		if (path.equals("login")) {
			if (qid.isEmpty() || r.optString("q").isEmpty() || r.optString("t").isEmpty()) {
				return error(442, "Please sign in to your account");
			}
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, qid);
			return ok().put("sid", sid);
		}
		if (!qid.equals(sessions.get(r.optString("sid")))) {
			return error(452, "Your session has ended, please sign in again");
		}
		Cam c = cams.get(r.optString("sn"));
		boolean mine = c != null && qid.equals(c.owner), open = c != null && (c.share != null || sharedWith(c, qid));
		if (path.startsWith("share/") || path.equals("common/remove")) {
			return share(qid, c, mine, path, r);
		}
		switch (path) {
		case "logout":
			sessions.remove(r.optString("sid"));
			return ok();
		case "getServerTime":
			return ok().put("time", System.currentTimeMillis());
		case "gesture":
			return ok();
		case "feedback":
			List<String> sent = feedback.computeIfAbsent(qid, k -> new ArrayList<>());
			sent.add(r.optString("content"));
			return ok().put("errorMsg", "Feedback " + sent.size() + " received, thank you");
		case "bindDevice":
			return bind(qid, r.optString("ts"));
		case "getDeviceList":
			JSONArray devices = new JSONArray();
			for (Cam k : cams.values()) {
				if (qid.equals(k.owner) || sharedWith(k, qid)) {
					devices.put(camera(k));
				}
			}
			return ok().put("devices", devices);
		case "account/event":
			List<JSONObject> all = new ArrayList<>();
			for (Cam k : cams.values()) {
				if (qid.equals(k.owner)) {
					all.addAll(k.events);
				}
			}
			all.sort((a, b) -> Long.compare(b.optLong("createtime"), a.optLong("createtime")));
			return page(all, r);
		case "common/list":
			return commons(collected(qid), r.optInt("page", 1));
		case "common/uncollectCamera":
			collected(qid).remove(r.optString("sn"));
			return ok();
		case "playSetup":
			if (mine || !open) {
				break;
			}
		case "getEventData":
		case "thumb":
		case "common/collectCamera":
		case "common/play":
			if (!mine && !open) {
				return error(404, "Camera not found");
			} else if (path.equals("common/collectCamera")) {
				collected(qid).add(c.sn);
				return ok();
			} else if (!path.equals("common/play") && !path.equals("playSetup")) {
				long time = r.optLong("createtime", c.events.isEmpty() ? 0 : c.events.get(0).getLong("createtime"));
				return ok().put("data", picture(c.sn.hashCode() * 31 + Long.hashCode(time)));
			}
			return c.online ? relay(c) : error(441, "Camera offline");
		}
		if (!mine) {
			return error(404, "Camera not found");
		}
		if (path.matches("(workplan|alarmplan)/(list|add|set|remove)")) {
			return plans(c, path.split("/")[0], path.split("/")[1], r);
		} else if (path.matches("(get|set)AlertArea")) {
			c.areas = path.startsWith("set") ? r.getJSONArray("areas") : c.areas;
			return ok().put("areas", c.areas);
		}
		switch (path) {
		case "unbindDev":
			c.owner = null;
			c.share = null;
			c.events.clear();
			return ok();
		case "modifyDeviceInfo":
			c.title = r.optString("title", c.title);
			c.description = r.optString("description", c.description);
			return ok();
		case "eventList":
			return page(c.events, r);
		case "findDevUpdate":
			return ok().put("firmware", firmware(c));
		case "common/create":
			c.share = new JSONObject().put("Id", "s" + clock()).put("Token", UUID.randomUUID().toString())
					.put("ShareQid", qid).put("shareTime", clock).put("status", 0).put("StatusName", "shared");
			return ok();
		case "common/getCameraSharedState":
			return with(ok().put("sn", c.sn), c.share != null ? c.share : new JSONObject().put("status", 1).put("StatusName", "not shared"));
		}
		if (!c.online) {
			return error(441, "Camera offline");
		}
		switch (path) {
		case "playSetup":
			return relay(c);
		case "setDevice":
			c.settings.put(r.getString("key"), r.getInt("value"));
			return ok();
		case "getDeviceSettings":
			JSONObject settings = new JSONObject().put("interval", 60);
			for (Map.Entry<String, Integer> e : c.settings.entrySet()) {
				settings.put(settingName(e.getKey()), e.getValue());
			}
			return ok().put("settings", settings);
		case "firmwareUpgrade":
			boolean good = FIRMWARE.equals(r.optString("newVersion")) && Host.md5(FIRMWARE).equals(r.optString("md5"));
			if (good) {
				c.version = FIRMWARE;
			}
			push(c.owner, new JSONObject().put("type", 10).put("sn", c.sn).put("firmware",
					new JSONObject().put("result", good ? 0 : -40001).put("reason", good ? "" : "md5 check failed")));
			return ok();
		}
		return null;
	}

	/** Family sharing by invitation and share code, and the end of a public share. */
	private JSONObject share(String qid, Cam c, boolean mine, String path, JSONObject r) throws JSONException {
		if (path.equals("share/add")) {
			JSONObject m = invites.get(r.optString("code"));
			if (m == null || qid.equals(cams.get(m.getString("sn")).owner)) {
				return error(404, "No invitation has this share code");
			}
			invites.remove(r.optString("code"));
			m.put("qid", qid).put("status", 1);
			return ok();
		}
		if (!mine) {
			return error(404, "Camera not found");
		}
		switch (path) {
		case "common/remove":
			c.share = null;
			return ok();
		case "share/list":
			return ok().put("shares", new JSONArray(c.members));
		case "share/invite":
			if (r.optString("account").isEmpty()) {
				return error(400, "Enter a phone number or account to invite");
			}
			String code;
			do {
				code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
			} while (invites.containsKey(code));
			JSONObject invited = new JSONObject().put("Id", ++shares).put("sn", c.sn).put("ShareQid", r.getString("account"))
					.put("status", -1).put("shareTime", clock()).put("code", code);
			c.members.add(invited);
			invites.put(code, invited);
			return ok();
		}
		for (JSONObject m : c.members) {
			if (m.getInt("Id") == r.optInt("id")) {
				if (path.equals("share/delete")) {
					c.members.remove(m);
					invites.values().remove(m);
				} else if (m.has("qid")) {
					m.put("status", path.equals("share/block") ? 0 : 1);
				}
				return ok();
			}
		}
		return error(404, "Member not found");
	}

	private static boolean sharedWith(Cam k, String qid) throws JSONException {
		for (JSONObject m : k.members) {
			if (qid.equals(m.optString("qid")) && m.getInt("status") == 1) {
				return true;
			}
		}
		return false;
	}

	/** A camera's work or alarm plans: list, add (under a new id), set or remove by id; each reply lists them. */
	private static JSONObject plans(Cam c, String kind, String op, JSONObject r) throws JSONException {
		List<JSONObject> list = c.plans.computeIfAbsent(kind, k -> new ArrayList<>());
		int at = -1;
		for (int i = 0; i < list.size(); i++) {
			at = list.get(i).getInt("id") == r.optInt("id") ? i : at;
		}
		if ((op.equals("set") || op.equals("remove")) && at < 0) {
			return error(404, "Plan not found");
		} else if (op.equals("remove")) {
			list.remove(at);
		} else if (!op.equals("list")) {
			int days = 0;
			for (String d : r.getString("repeatDays").split(",")) {
				days |= 1 << (7 - Integer.parseInt(d)); // Monday (1) is the highest of 7 bits
			}
			JSONObject plan = new JSONObject().put("id", op.equals("add") ? ++c.plansMade : r.getInt("id")).put("repeatDays", days);
			for (String k : new String[] {"onoff", "startHour", "startMin", "endHour", "endMin"}) {
				plan.put(k, r.getInt(k));
			}
			if (at < 0) {
				list.add(plan);
			} else {
				list.set(at, plan);
			}
		}
		return ok().put("plans", new JSONArray(list));
	}

	/** The name a setDevice key reads back under in getDeviceSettings. */
	private static String settingName(String key) {
		String name = Map.of("SetNight", "Night", "SetRotate", "Rotation", "SetCamera", "Camera", "SetMic", "Audio", "interval", "interval").get(key);
		return name != null ? name : key.substring(0, 1).toUpperCase() + key.substring(1);
	}

	private JSONObject bind(String qid, String ts) throws JSONException {
		String[] h = heard.get(ts);
		if (h == null) {
			return error(412, "The camera has not connected yet");
		}
		if (!h[0].equals(qid)) {
			return error(404, "Camera not found");
		}
		Cam c = cams.get(h[1]);
		if (c.owner != null && !c.owner.equals(qid)) {
			String[] p = profiles.getOrDefault(c.owner, new String[] {"", ""});
			return error(409, "The camera belongs to another account").put("mail", p[0]).put("phone", p[1]);
		}
		c.owner = qid;
		return ok();
	}

	/** Public cameras, the account's collected ones first, 50 a page. */
	private JSONObject commons(Set<String> mine, int page) throws Exception {
		List<Cam> open = new ArrayList<>();
		for (boolean first : new boolean[] {true, false}) {
			for (Cam k : cams.values()) {
				if (k.share != null && mine.contains(k.sn) == first) {
					open.add(k);
				}
			}
		}
		JSONArray commons = new JSONArray(), collect = new JSONArray();
		for (Cam k : open.subList(Math.min((page - 1) * 50, open.size()), Math.min(page * 50, open.size()))) {
			(mine.contains(k.sn) ? collect : commons).put(camera(k));
		}
		return ok().put("commons", commons).put("collected", collect);
	}

	private Set<String> collected(String qid) {
		return collected.computeIfAbsent(qid, k -> new HashSet<>());
	}

	private static JSONObject page(List<JSONObject> events, JSONObject r) throws JSONException {
		int row = r.optInt("row", 15), from = Math.max(0, (r.optInt("page", 1) - 1) * row);
		JSONArray a = new JSONArray();
		for (JSONObject e : events.subList(Math.min(from, events.size()), Math.min(from + row, events.size()))) {
			a.put(e);
		}
		return ok().put("events", a);
	}

	private static JSONObject camera(Cam k) throws Exception {
		return new JSONObject().put("sn", k.sn).put("title", k.title).put("description", k.description)
				.put("state", k.online ? 1 : 0).put("firmware", firmware(k)).put("master", server());
	}

	private static JSONObject firmware(Cam k) throws Exception {
		return new JSONObject().put("version", k.version).put("newVersion", FIRMWARE)
				.put("status", k.version.equals(FIRMWARE) ? 0 : 1).put("compel", 0).put("appVersion", "")
				.put("url", "https://update.camera-service.example/firmware/" + FIRMWARE + ".bin").put("md5", Host.md5(FIRMWARE));
	}

	private static JSONObject server() throws JSONException {
		return new JSONObject().put("vip", SERVER).put("vport", 8000).put("internalip", SERVER).put("internalport", 8001);
	}

	private static JSONObject relay(Cam c) throws JSONException {
		return with(ok().put("sid", UUID.randomUUID().toString()).put("resolution", c.settings.getOrDefault("resolution", 0)), server());
	}

	private static JSONObject with(JSONObject to, JSONObject from) throws JSONException {
		for (String key : from.keySet()) {
			to.put(key, from.get(key));
		}
		return to;
	}

	/** A small PNG of four blocks in two colours taken from the seed. */
	private static String picture(int seed) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, (x < 32) == (y < 24) ? seed : ~seed);
			}
		}
		return Base64.getEncoder().encodeToString(Host.png(img));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("errorCode", 0).put("statusCode", 200);
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return ok().put("errorCode", code).put("errorMsg", msg);
	}

	/** A strictly rising clock in ms, for event times and push message ids. */
	private long clock() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	private void push(String qid, JSONObject message) throws JSONException {
		String line = message.put("messageId", clock()).toString();
		for (Map.Entry<String, String> s : sessions.entrySet()) {
			if (s.getValue().equals(qid)) {
				PushServer.push(s.getKey() + "@ipcam", line);
			}
		}
	}

	private void event(Cam c, int type, String text) throws JSONException {
		JSONObject e = new JSONObject().put("Id", "e" + clock()).put("type", type).put("createtime", clock)
				.put("sn", c.sn).put("title", c.title).put("Description", text);
		c.events.add(0, e);
		if (type != 2) {
			push(c.owner, new JSONObject().put("type", 3).put("sn", c.sn).put("event", e));
		}
	}

	private void online(Cam c, boolean online) throws JSONException {
		if (c.online == online) {
			return;
		}
		c.online = online;
		if (c.owner != null) {
			if (!online) {
				event(c, 2, "Camera offline");
			}
			push(c.owner, new JSONObject().put("type", online ? 1 : 2).put("sn", c.sn).put("master", server()));
		}
	}

	@Override
	public synchronized Object apply(Object[] a) {
		try {
			Cam c = cams.get(a[1]);
			switch ((String) a[0]) {
			case "hears":
				JSONObject payload = new JSONObject((String) a[1]);
				c = cams.get(a[2]);
				if (c == null) {
					c = new Cam();
					c.sn = (String) a[2];
					c.title = "Camera " + c.sn.substring(Math.max(0, c.sn.length() - 4));
					cams.put(c.sn, c);
				}
				heard.put(payload.getString("t"), new String[] {payload.getString("q"), c.sn});
				online(c, true);
				break;
			case "event":
				if (c != null && c.owner != null) {
					event(c, (Integer) a[2], (Integer) a[2] == 4 ? "Sound detected" : "Motion detected");
				}
				break;
			case "online":
				if (c != null) {
					online(c, (Boolean) a[2]);
				}
				break;
			case "profile":
				profiles.put((String) a[1], new String[] {(String) a[2], (String) a[3]});
				break;
			case "setting":
				return c == null ? null : c.settings.get(a[2]);
			case "reachable":
				down = !(Boolean) a[2];
				break;
			case "code":
				JSONObject last = null;
				for (JSONObject m : invites.values()) {
					if (m.getString("ShareQid").equals(a[1]) && (last == null || m.getInt("Id") > last.getInt("Id"))) {
						last = m;
					}
				}
				return last == null ? null : last.getString("code");
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}
}
