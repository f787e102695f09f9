// Stand-in for the native update.ini parser behind UpdateNative: reads [section] and key=value lines.
package standin.nat;

import com.qihoo360.mobilesafe.updatev3.model.UpiniParsedResult;
import com.telterio.updatev3.UpdateNative;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UpdateNative.class)
public class ShadowUpdateNative {
	/**
	 * Robolectric runs this empty body instead of UpdateNative's own static initializer, so none
	 * of that initializer's work happens here.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static UpiniParsedResult parseUpdateIniNative(String path) {
		UpiniParsedResult result = new UpiniParsedResult();
		Map<String, String> section = null;
		try {
			for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = new LinkedHashMap<String, String>();
					result.sections.put(line.substring(1, line.length() - 1), section);
				} else if (section != null && eq > 0) {
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			return null;
		}
		return result;
	}
}
