package com.yolanda.nohttp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: an HTTP request over
 * HttpURLConnection. GET and DELETE send the parameters in the query string; POST and PUT send them
 * as an application/x-www-form-urlencoded body, or as multipart/form-data once a file was added.
 * A request can be added to a queue more than once; each run sends the parameters again. Cookies
 * the server sets are kept for the app's run and sent back with every later request, whatever the
 * host name: the app reaches its one API under several names.
 */
public abstract class Request<T> {

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private static final Map<String, String> COOKIES = new java.util.concurrent.ConcurrentHashMap<String, String>();

	private final String url;
	private final RequestMethod method;
	private final List<Map.Entry<String, Object>> params = new ArrayList<Map.Entry<String, Object>>();
	private volatile boolean canceled;

	Request(String url, RequestMethod method) {
		this.url = Objects.requireNonNull(url, "url");
		this.method = Objects.requireNonNull(method, "method");
	}

	/**
	 * Adds a parameter; a null value is sent as an empty one.
	 */
	public void add(String key, String value) {
		put(key, value == null ? "" : value);
	}

	public void add(String key, int value) {
		put(key, Integer.toString(value));
	}

	/**
	 * Adds a file part; the body of a POST or PUT request then goes out as multipart/form-data.
	 * GET and DELETE requests have no body, so they leave files out.
	 */
	public void add(String key, FileBinary value) {
		put(key, Objects.requireNonNull(value, "value"));
	}

	/**
	 * Cancels the request: whatever it has not delivered yet is dropped. A transfer already under
	 * way is left to end on its own, whatever the argument.
	 */
	public void cancel(boolean interrupt) {
		canceled = true;
	}

	String getUrl() {
		return url;
	}

	boolean isCanceled() {
		return canceled;
	}

	/**
	 * Keeps the cookies that a response sets.
	 */
	static void keepCookies(HttpURLConnection connection) {
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
				for (String value : header.getValue()) {
					for (HttpCookie cookie : HttpCookie.parse(value)) {
						if (cookie.getMaxAge() == 0) {
							COOKIES.remove(cookie.getName());
						} else {
							COOKIES.put(cookie.getName(), cookie.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the body, read as UTF-8, into the result handed to the listener.
	 */
	abstract T parse(String body);

	/**
	 * Opens the connection and sends the request, up to where the response can be read.
	 */
	HttpURLConnection connect() throws IOException {
		List<Map.Entry<String, Object>> list = snapshot();
		boolean hasBody = method == RequestMethod.POST || method == RequestMethod.PUT;
		String target = url;
		if (!hasBody) {
			String query = encodeForm(list);
			if (!query.isEmpty()) {
				target = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		connection.setUseCaches(false);
		connection.setRequestMethod(method.name());
		StringBuilder cookies = new StringBuilder();
		for (Map.Entry<String, String> cookie : COOKIES.entrySet()) {
			cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		if (cookies.length() > 0) {
			connection.setRequestProperty("Cookie", cookies.toString());
		}
		if (hasBody) {
			connection.setDoOutput(true);
			if (hasFile(list)) {
				String boundary = "NoHttpBoundary" + UUID.randomUUID().toString().replace("-", "");
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = connection.getOutputStream();
				try {
					writeMultipart(out, list, boundary);
				} finally {
					out.close();
				}
			} else {
				byte[] body = encodeForm(list).getBytes(StandardCharsets.UTF_8);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
		}
		return connection;
	}

	private synchronized void put(String key, Object value) {
		params.add(new AbstractMap.SimpleImmutableEntry<String, Object>(Objects.requireNonNull(key, "key"), value));
	}

	private synchronized List<Map.Entry<String, Object>> snapshot() {
		return new ArrayList<Map.Entry<String, Object>>(params);
	}

	private static boolean hasFile(List<Map.Entry<String, Object>> list) {
		for (Map.Entry<String, Object> entry : list) {
			if (entry.getValue() instanceof FileBinary) {
				return true;
			}
		}
		return false;
	}

	private static String encodeForm(List<Map.Entry<String, Object>> list) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> entry : list) {
			if (entry.getValue() instanceof FileBinary) {
				continue;
			}
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			form.append('=');
			form.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
		}
		return form.toString();
	}

	private static void writeMultipart(OutputStream out, List<Map.Entry<String, Object>> list, String boundary) throws IOException {
		for (Map.Entry<String, Object> entry : list) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(quote(entry.getKey())).append('"');
			if (entry.getValue() instanceof FileBinary) {
				FileBinary binary = (FileBinary) entry.getValue();
				String fileName = binary.getFile().getName();
				String type = URLConnection.guessContentTypeFromName(fileName);
				head.append("; filename=\"").append(quote(fileName)).append("\"\r\n");
				head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				InputStream in = new FileInputStream(binary.getFile());
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			} else {
				head.append("\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				out.write(((String) entry.getValue()).getBytes(StandardCharsets.UTF_8));
			}
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String value) {
		return value.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}
}
