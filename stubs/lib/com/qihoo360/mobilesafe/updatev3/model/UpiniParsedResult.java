// Stand-in for the update library's parsed update.ini: its sections, each a map of key=value lines.
package com.qihoo360.mobilesafe.updatev3.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpiniParsedResult {
	public final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
}
