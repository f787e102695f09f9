// Stand-in for the app's update server: plain HTTP on 127.0.0.1:80 serving /jia/update.md5, /jia/update.zip (holding update.ini) and the APK it names.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
	public static final String BASE = "http://update.camera-service.example/jia/";

	private UpdateServer() {
	}

	public static void start() {
		files();
	}

	/**
	 * One server a JVM. Each Robolectric sandbox loads its own copy of this class, so the published
	 * files are kept in the system properties, in a JDK map that every copy shares.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, byte[]> files() {
		synchronized (System.getProperties()) {
			Object files = System.getProperties().get("standin.update");
			if (files == null) {
				files = serve(new ConcurrentHashMap<String, byte[]>());
				System.getProperties().put("standin.update", files);
			}
			return (Map<String, byte[]>) files;
		}
	}

	private static Map<String, byte[]> serve(final Map<String, byte[]> files) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/jia/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String path = exchange.getRequestURI().getPath();
					byte[] body = files.get(path.substring(path.lastIndexOf('/') + 1));
					if (body == null) {
						exchange.sendResponseHeaders(404, -1);
					} else {
						exchange.sendResponseHeaders(200, body.length);
						try (OutputStream out = exchange.getResponseBody()) {
							out.write(body);
						}
					}
					exchange.close();
				}
			});
			server.start();
			return files;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Publishes an update: update.ini names the APK jia-<versionCode>.apk, served here too. Returns that APK's URL. */
	public static String publish(int versionCode, int force, String description) throws IOException {
		String apk = "jia-" + versionCode + ".apk";
		String ini = "[jia]\nversioncode=" + versionCode + "\nurl=" + BASE + apk + "\nforce=" + force
				+ "\ndescription=" + description + "\n";
		byte[] zip = zip("update.ini", ini.getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> files = files();
		files.clear();
		files.put(apk, zip("AndroidManifest.xml", ("versionCode=" + versionCode).getBytes(StandardCharsets.UTF_8)));
		files.put("update.zip", zip);
		files.put("update.md5", md5Hex(zip).getBytes(StandardCharsets.US_ASCII));
		return BASE + apk;
	}

	/** No update published: every file answers 404. */
	public static void withdraw() {
		files().clear();
	}

	private static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
		}
		return bytes.toByteArray();
	}

	private static String md5Hex(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
