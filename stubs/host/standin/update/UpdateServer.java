// Stand-in for the app's update server: plain HTTP on 127.0.0.1:80 serving /jia/update.md5, /jia/update.zip (holding update.ini) and the APK it names.
package standin.update;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Host;

public final class UpdateServer {
	private static final String BASE = "http://update.camera-service.example/jia/";

	private UpdateServer() {
	}

	public static void start() {
		files();
	}

	/** The published files, shared by every copy of this class as a JDK map. */
	private static Map<String, byte[]> files() {
		return Host.once("standin.update", () -> serve(new ConcurrentHashMap<String, byte[]>()));
	}

	private static Map<String, byte[]> serve(Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/jia/", exchange -> {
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
		});
		server.start();
		return files;
	}

	/** Publishes an update: update.ini names the APK jia-<versionCode>.apk, served here too. */
	public static void publish(int versionCode, int force, String description) throws IOException {
		String apk = "jia-" + versionCode + ".apk";
		String ini = "[jia]\nversioncode=" + versionCode + "\nurl=" + BASE + apk + "\nforce=" + force
				+ "\ndescription=" + description + "\n";
		byte[] zip = zip("update.ini", ini.getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> files = files();
		files.clear();
		files.put(apk, zip("AndroidManifest.xml", ("versionCode=" + versionCode).getBytes(StandardCharsets.UTF_8)));
		files.put("update.zip", zip);
		files.put("update.md5", Host.md5(zip).getBytes(StandardCharsets.US_ASCII));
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
}
