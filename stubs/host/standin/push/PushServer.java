// Stand-in for the camera push service (push.camera-service.example:5222); not the real service.
package standin.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import standin.Host;

/**
 * A client sends one line "&lt;uid&gt;\n" and then reads one line of UTF-8 JSON per push. Pushes for a
 * uid that is not connected wait until it connects.
 */
public class PushServer implements BiConsumer<String, String> {
	private final Map<String, List<String>> queued = new HashMap<>();
	private final Map<String, Writer> clients = new HashMap<>();

	public static void start() {
		instance();
	}

	/** Queues one push (a JSON object in one line) for uid, i.e. sessionId + "@ipcam". */
	public static void push(String uid, String json) {
		instance().accept(uid, json);
	}

	private static BiConsumer<String, String> instance() {
		return Host.once("standin.push", () -> new PushServer(new ServerSocket(5222, 50, InetAddress.getByName("127.0.0.1"))));
	}

	private PushServer(ServerSocket server) {
		daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> serve(socket));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "push-standin");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String uid = in.readLine();
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			synchronized (this) {
				clients.put(uid, out);
				flush(uid);
			}
			while (in.read() != -1) {
				// the client sends nothing more; wait until it closes
			}
			synchronized (this) {
				clients.remove(uid, out);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void accept(String uid, String json) {
		queued.computeIfAbsent(uid, k -> new ArrayList<>()).add(json);
		flush(uid);
	}

	private void flush(String uid) {
		Writer out = clients.get(uid);
		List<String> lines = queued.get(uid);
		if (out == null || lines == null) {
			return;
		}
		try {
			for (String line : lines) {
				out.write(line + "\n");
			}
			out.flush();
			queued.remove(uid);
		} catch (IOException e) {
			clients.remove(uid);
		}
	}
}
