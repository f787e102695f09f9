// Stand-in for the passport sign-in server (https://passport.example/api.php): in-memory accounts, SMS codes and captchas.
package standin.passport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telterio.d3.Const;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import standin.Host;

/**
 * Serves the one client the app is (Const.PASSPORT_KEY): each POST carries "parad" (DES of the
 * signed query) and "from". Three wrong passwords in a row make the next logins of that account
 * need a captcha. The SMS codes it "sends" are logged and kept for {@link #smsCode}. Head
 * pictures are served over HTTP (port 80) under /avatar/.
 * Its key (passport.p12 beside this file) and the app's src/main/assets/passport.crt were made by
 *  keytool -genkeypair -alias passport -keyalg RSA -dname CN=passport.example -ext SAN=dns:passport.example
 *      -startdate "2024/01/01 00:00:00" -validity 8036 -storetype PKCS12 -keystore passport.p12 -storepass passport
 *  keytool -exportcert -rfc -alias passport -keystore passport.p12 -storepass passport -file passport.crt
 */
public final class PassportServer implements Function<Object[], Object> {
    private static final char[] KEYSTORE_PASSWORD = "passport".toCharArray();
    private static final int CAPTCHA_AFTER_FAILURES = 3;
    private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111" };

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Account> BY_Q = new HashMap<>();
    private static final Map<String, String> SMS_CODES = new HashMap<>();
    private static final Map<String, String> CAPTCHAS = new HashMap<>();
    private static int sNextQid = 100001;

    private static final class Account {
        String name, password, qid, nickname = "", q, t;
        int failures;
    }

    /** Starts the server on passport.example:443 once a JVM; later calls do nothing. */
    public static void start() {
        instance();
    }

    /** The last SMS code sent to this phone, or null. */
    public static String smsCode(String phone) {
        return (String) instance().apply(new Object[] { "sms", phone });
    }

    /** The text of the captcha image served with this "sc" cookie, or null. */
    public static String captchaText(String sc) {
        return (String) instance().apply(new Object[] { "captcha", sc });
    }

    /** The server of the JVM (its accounts are this class's statics in the sandbox that made it). */
    private static Function<Object[], Object> instance() {
        return Host.once("standin.passport", PassportServer::new);
    }

    private PassportServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = PassportServer.class.getResourceAsStream("passport.p12")) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("passport.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.php", PassportServer::handle);
        server.start();
        HttpServer avatars = HttpServer.create(new InetSocketAddress(InetAddress.getByName("passport.example"), 80), 0);
        avatars.createContext("/avatar/", PassportServer::avatar);
        avatars.start();
    }

    @Override
    public Object apply(Object[] query) {
        synchronized (PassportServer.class) {
            return ("sms".equals(query[0]) ? SMS_CODES : CAPTCHAS).get(query[1]);
        }
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> p = open(form.get("parad"), form.get("from"));
            Map<String, String> cookies = new HashMap<>();
            String header = ex.getRequestHeaders().getFirst("Cookie");
            for (String c : header == null ? new String[0] : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            if (p == null) {
                body = error(1, "bad parad or sig").toString().getBytes(StandardCharsets.UTF_8);
            } else if ("UserIntf.getCaptcha".equals(p.get("method"))) {
                String sc = token();
                body = captcha(sc);
                type = "image/png";
                ex.getResponseHeaders().add("Set-Cookie", "sc=" + sc + "; Path=/");
            } else {
                body = call(p, cookies, ex).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static synchronized JSONObject call(Map<String, String> p, Map<String, String> cookies, HttpExchange ex)
            throws Exception {
        String method = p.get("method");
        Account a = ACCOUNTS.get(p.get("account"));
        Account byCookie = BY_Q.get(cookies.get("Q"));
        if (byCookie != null && !byCookie.t.equals(cookies.get("T"))) {
            byCookie = null;
        }
        switch (method) {
        case "UserIntf.login": {
            a = ACCOUNTS.get(p.get("username"));
            if (a != null && a.failures >= CAPTCHA_AFTER_FAILURES) {
                if (p.get("sc") == null) {
                    return error(5010, "captcha required");
                }
                String text = CAPTCHAS.remove(p.get("sc"));
                if (text == null || !text.equalsIgnoreCase(p.get("uc"))) {
                    return error(5011, "wrong captcha");
                }
            }
            if (a == null) {
                return error(219, "no such account");
            }
            if (!a.password.equals(p.get("password"))) {
                a.failures++;
                return error(220, "wrong password");
            }
            a.failures = 0;
            return ok().put("user", user(a, ex));
        }
        case "CommonAccount.sendSmsCode": {
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            SMS_CODES.put(p.get("account"), code);
            System.out.println("passport: SMS to " + p.get("account") + ": " + code);
            return ok();
        }
        case "CommonAccount.register": {
            if (a != null) {
                return error(1037, "account exists");
            }
            String code = SMS_CODES.get(p.get("account"));
            if ("2".equals(p.get("type")) && (code == null || !code.equals(p.get("smscode")))) {
                return error(1353, "wrong SMS code");
            }
            SMS_CODES.remove(p.get("account"));
            a = new Account();
            a.name = p.get("account");
            a.password = p.get("password");
            a.qid = String.valueOf(sNextQid++);
            ACCOUNTS.put(a.name, a);
            return ok().put("data", user(a, ex));
        }
        case "CommonAccount.checkAccountExist":
            return a != null ? error(1037, "account exists") : ok();
        case "CommonAccount.modifyAccountPwd":
            if (a == null) {
                return error(219, "no such account");
            }
            if (!a.password.equals(p.get("oldpwd"))) {
                return error(220, "wrong password");
            }
            a.password = p.get("newpwd");
            user(a, ex);
            return ok();
        case "CommonAccount.checkAccountPwd":
            if (byCookie == null) {
                return error(1051, "please log in");
            }
            return byCookie.password.equals(p.get("password")) ? ok() : error(220, "wrong password");
        case "UserIntf.modifyNickName":
            if (byCookie == null) {
                return error(1042, "invalid Q/T");
            }
            byCookie.nickname = p.get("nickname");
            return ok();
        case "UserIntf.getUserInfo":
            if (byCookie == null) {
                return error(1042, "invalid Q/T");
            }
            return ok().put("data", new JSONObject().put("qid", byCookie.qid).put("username", byCookie.name)
                    .put("loginemail", "").put("nickname", byCookie.nickname).put("headFlag", 0).put("headPic", "http://passport.example/avatar/" + byCookie.qid + ".png")
                    .put("secmobile", new JSONObject().put("zone", "86").put("number", byCookie.name))
                    .put("secemail", "").put("q", byCookie.q).put("t", byCookie.t));
        default:
            return error(2, "unknown method " + method);
        }
    }

    /** Gives the account new Q/T (set as cookies) and returns its token block. */
    private static JSONObject user(Account a, HttpExchange ex) throws Exception {
        BY_Q.remove(a.q);
        a.q = token();
        a.t = token();
        BY_Q.put(a.q, a);
        ex.getResponseHeaders().add("Set-Cookie", "Q=" + a.q + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "T=" + a.t + "; Path=/");
        return new JSONObject().put("qid", a.qid).put("username", a.name).put("loginemail", "").put("q", a.q)
                .put("t", a.t);
    }

    /** The inner params of a request from the known client, or null when parad or sig is wrong. */
    private static Map<String, String> open(String parad, String from) throws Exception {
        if (parad == null || !Const.PASSPORT_KEY.mFrom.equals(from)) {
            return null;
        }
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(Const.PASSPORT_KEY.mCryptKey.getBytes(StandardCharsets.UTF_8))));
        Map<String, String> p = parse(new String(des.doFinal(Base64.getDecoder().decode(parad)), StandardCharsets.UTF_8));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sig")) {
                signed.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
            }
        }
        return Host.md5(signed.append(Const.PASSPORT_KEY.mSigKey).toString()).equals(p.get("sig")) ? p : null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** An account's head picture: a PNG of one colour taken from its qid. */
    private static void avatar(HttpExchange ex) throws java.io.IOException {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = ex.getRequestURI().getPath().hashCode() & 0x7F7F7F;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, rgb);
            }
        }
        byte[] png = Host.png(img);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
        ex.close();
    }

    /** A PNG of four digits drawn from a 3x5 pixel font; its text is kept under sc. */
    private static synchronized byte[] captcha(String sc) throws Exception {
        String text = String.format("%04d", RANDOM.nextInt(10000));
        CAPTCHAS.put(sc, text);
        int scale = 6;
        BufferedImage img = new BufferedImage((text.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int col = x / scale - 1, row = y / scale - 1;
                boolean ink = col >= 0 && col % 4 < 3 && col / 4 < text.length() && row >= 0 && row < 5
                        && DIGITS[text.charAt(col / 4) - '0'].charAt(row * 3 + col % 4) == '1';
                img.setRGB(x, y, ink ? 0x202020 : 0xF0F0F0);
            }
        }
        return Host.png(img);
    }

    private static String token() {
        return String.format("%032x", new java.math.BigInteger(128, RANDOM));
    }

    private static JSONObject ok() throws Exception {
        return error(0, "");
    }

    private static JSONObject error(int errno, String errmsg) throws Exception {
        return new JSONObject().put("errno", errno).put("errmsg", errmsg);
    }
}
