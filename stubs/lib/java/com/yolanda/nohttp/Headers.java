package com.yolanda.nohttp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: the header fields of a
 * response, looked up by name without regard to case.
 */
public class Headers {

	private final Map<String, List<String>> fields = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * @param fields the fields as HttpURLConnection.getHeaderFields() gives them; the status line
	 *               (the null key) is left out.
	 */
	public Headers(Map<String, List<String>> fields) {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			List<String> values = this.fields.get(entry.getKey());
			if (values == null) {
				values = new ArrayList<String>();
				this.fields.put(entry.getKey(), values);
			}
			values.addAll(entry.getValue());
		}
	}

	/**
	 * @return the first value of the field, or null when the response has no such field.
	 */
	public String get(String name) {
		List<String> values = name == null ? Collections.<String>emptyList() : fields.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
