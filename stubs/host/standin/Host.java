// What the stand-in servers share: one server a JVM across Robolectric's sandboxes, MD5 and PNG bytes; not a stand-in itself.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public final class Host {
	private Host() {
	}

	/**
	 * The one object of the JVM under key, made the first time. Each Robolectric sandbox loads the
	 * stand-ins' classes anew, so it is kept in the system properties and must be of a JDK type
	 * (an interface or map) that every copy can call.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T once(String key, Callable<T> make) {
		synchronized (System.getProperties()) {
			Object made = System.getProperties().get(key);
			if (made == null) {
				try {
					made = make.call();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				System.getProperties().put(key, made);
			}
			return (T) made;
		}
	}

	/** The MD5 of the bytes in 32 lower-case hex digits. */
	public static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
