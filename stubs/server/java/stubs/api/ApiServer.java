package stubs.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Multipart;
import stubs.im.ImServer;

/**
 * Stand-in for the app's HTTP API (http://*.example:10009/dipper/api/v1/...), which can't be had.
 * Every answer is the envelope the app reads: {"status":"0000","result":{...}} on success,
 * "1111" when the caller has no login session, any other status with {"message":...}. Users,
 * codes, sessions, friendships and blacklists are real state in memory; a login registers the
 * user's IMToken with the IM stand-in. Endpoints are found by the last path segment and method.
 */
public class ApiServer {

	public static final int PORT = 10009;
	/** The assistant every user has as a friend, and the IM id the server's own texts come from. */
	public static final String ASSISTANT = "1#bdxx";
	public static final String SERVER_IM_ID = "0#bdxx";

	/** A call of one endpoint: the caller's session user (null without login) and parameters. */
	public static class Call {
		public final String user;
		public final Map<String, String> params;
		public final Map<String, byte[]> files;
		String newSession;

		Call(String user, Map<String, String> params, Map<String, byte[]> files) {
			this.user = user;
			this.params = params;
			this.files = files;
		}

		public String get(String name) {
			return params.get(name);
		}
	}

	/** An endpoint's answer is the result object; a refusal throws Refused with the message. */
	public interface Endpoint {
		Object handle(Call call) throws Refused;
	}

	public static class Refused extends Exception {
		public Refused(String message) {
			super(message);
		}
	}

	/** One user of the service. */
	public static class User {
		public String id;
		public String phone;
		public String nickname;
		public String avatarUrl = "";
		public String gender;
		public String allowModifyGender = "1";
		public String location = "";
		public String beidouId = "";
		public String balance = "0.00";
		public String time;
		/** share info dated before this is out of date for the user */
		public String shareDate = "2016-01-01";
		public String isReceivedInfo = "1";
		public String IMToken;
		public String loginToken;
		public final Set<String> friends = new LinkedHashSet<String>();
		public final Set<String> blacklist = new LinkedHashSet<String>();
		/** friend id -> the remark this user gave the friend */
		public final Map<String, String> remarks = new ConcurrentHashMap<String, String>();
	}

	public final ImServer im;
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
	private final Random random = new Random();
	private int nextId = 1000;
	private HttpServer server;

	public ApiServer(ImServer im) {
		this.im = im;
		User assistant = new User();
		assistant.id = ASSISTANT;
		assistant.nickname = "小助手";
		assistant.phone = "";
		users.put(ASSISTANT, assistant);
		core();
		BeidouApi.register(this);
		SocialApi.register(this);
		PayApi.register(this);
		MeApi.register(this);
	}

	/** Runs the API and IM stand-ins until the process ends; verification codes are printed. */
	public static void main(String[] args) throws Exception {
		start(ImServer.start());
		System.out.println("API stand-in on " + PORT + ", IM stand-in on " + ImServer.GATEWAY_PORT);
		Thread.currentThread().join();
	}

	public static ApiServer start(ImServer im) throws IOException {
		ApiServer api = new ApiServer(im);
		api.server = HttpServer.create(new InetSocketAddress(PORT), 0);
		api.server.createContext("/", api::serve);
		api.server.start();
		return api;
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an endpoint: name is the last path segment, method GET, POST, PUT or DELETE. */
	public void on(String method, String name, Endpoint endpoint) {
		endpoints.put(method + " " + name, endpoint);
	}

	/** Ends every login session, as their expiry would. */
	public void expireSessions() {
		sessions.clear();
	}

	/** The code sent to a phone, as the SMS would carry it. */
	public String codeFor(String phone) {
		return codes.get(phone);
	}

	public User user(String id) throws Refused {
		User user = users.get(id);
		if (user == null) {
			throw new Refused("用户不存在");
		}
		return user;
	}

	public User byPhone(String phone) {
		for (User user : users.values()) {
			if (phone != null && phone.equals(user.phone)) {
				return user;
			}
		}
		return null;
	}

	/** Makes two users friends of each other, on the API and for IM presence. */
	public void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		im.makeFriends(a.id, b.id);
	}

	/** The caller's user; a call without a login session is answered with status 1111. */
	public User me(Call call) throws Refused {
		if (call.user == null) {
			throw new Stale();
		}
		return user(call.user);
	}

	static class Stale extends Refused {
		Stale() {
			super("登录已过期,请重新登录");
		}
	}

	public static JSONObject data(JSONArray list) {
		JSONObject result = new JSONObject();
		result.put("data", list);
		return result;
	}

	public static JSONObject message(String text) {
		JSONObject result = new JSONObject();
		result.put("message", text);
		return result;
	}

	/** verificationCode, login, blackList, friendList, getUser. */
	private void core() {
		on("GET", "verificationCode", call -> {
			String phone = call.get("phone");
			if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
				throw new Refused("手机号码格式不正确");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			System.out.println("verification code for " + phone + ": " + code);
			return message("验证码已发送");
		});
		on("POST", "login", call -> {
			String phone = call.get("phone");
			User user = byPhone(phone);
			if (call.get("loginToken") != null) {
				if (user == null || !call.get("loginToken").equals(user.loginToken)) {
					throw new Refused("登录已失效,请重新登录");
				}
			} else {
				String code = codes.get(phone == null ? "" : phone);
				if (code == null || !code.equals(call.get("verification"))) {
					throw new Refused("验证码错误");
				}
				codes.remove(phone);
				if (user == null) {
					user = register(phone);
				}
				user.loginToken = UUID.randomUUID().toString();
			}
			user.IMToken = UUID.randomUUID().toString();
			im.registerToken(user.IMToken, user.id);
			call.newSession = user.id;
			return userJson(user);
		});
		on("GET", "blackList", call -> {
			JSONArray list = new JSONArray();
			for (String id : me(call).blacklist) {
				User other = user(id);
				JSONObject o = new JSONObject();
				o.put("id", other.id);
				o.put("name", other.nickname);
				o.put("avatarUrl", other.avatarUrl);
				o.put("location", other.location);
				list.add(o);
			}
			return data(list);
		});
		on("GET", "friendList", call -> {
			User me = me(call);
			JSONArray list = new JSONArray();
			for (String id : me.friends) {
				User friend = user(id);
				JSONObject o = new JSONObject();
				o.put("friendId", friend.id);
				o.put("friendName", friend.nickname);
				o.put("friendUrl", friend.avatarUrl);
				o.put("remark", me.remarks.containsKey(id) ? me.remarks.get(id) : "");
				o.put("location", friend.location);
				o.put("phone", friend.phone);
				list.add(o);
			}
			return data(list);
		});
		on("GET", "getUser", call -> {
			User me = me(call);
			User other = user(call.get("id"));
			JSONObject o = new JSONObject();
			o.put("id", other.id);
			o.put("name", other.nickname);
			o.put("url", other.avatarUrl);
			o.put("location", other.location);
			o.put("remark", me.remarks.containsKey(other.id) ? me.remarks.get(other.id) : "");
			o.put("isMyFriend", me.friends.contains(other.id) ? "1" : "0");
			o.put("isInBlackList", me.blacklist.contains(other.id) ? "1" : "0");
			return o;
		});
	}

	/** A new user of the phone, as its first login makes it. */
	public synchronized User register(String phone) {
		User user = new User();
		user.id = (nextId++) + "#bdxx";
		user.phone = phone;
		user.nickname = "用户" + phone.substring(phone.length() - 4);
		user.time = String.valueOf(System.currentTimeMillis());
		users.put(user.id, user);
		befriend(user, users.get(ASSISTANT));
		return user;
	}

	public static JSONObject userJson(User user) {
		JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
		o.put("id", user.id);
		o.put("phone", user.phone);
		o.put("IMToken", user.IMToken);
		o.put("loginToken", user.loginToken);
		o.put("nickname", user.nickname);
		o.put("avatarUrl", user.avatarUrl);
		o.put("gender", user.gender);
		o.put("allowModifyGender", user.allowModifyGender);
		o.put("location", user.location);
		o.put("beidouId", user.beidouId);
		o.put("balance", user.balance);
		o.put("time", user.time);
		o.put("shareDate", user.shareDate);
		o.put("isReceivedInfo", user.isReceivedInfo);
		return o;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = Multipart.readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			for (Map.Entry<String, byte[]> part : Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9)).entrySet()) {
				files.put(part.getKey(), part.getValue());
				params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
			}
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
		Call call = new Call(sessions.get(cookie(exchange)), params, files);
		Endpoint endpoint = endpoints.get(exchange.getRequestMethod() + " " + name);
		JSONObject envelope = new JSONObject();
		if (endpoint == null) {
			answer(exchange, 404, "{}", null);
			return;
		}
		try {
			Object result = endpoint.handle(call);
			envelope.put("status", "0000");
			envelope.put("result", result);
		} catch (Stale e) {
			envelope.put("status", "1111");
			envelope.put("result", message(e.getMessage()));
		} catch (Refused e) {
			envelope.put("status", "2222");
			envelope.put("result", message(e.getMessage()));
		}
		String session = null;
		if (call.newSession != null) {
			session = UUID.randomUUID().toString();
			sessions.put(session, call.newSession);
		}
		answer(exchange, 200, envelope.toJSONString(), session);
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("SESSION")) {
					return pair[1];
				}
			}
		}
		return "";
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void answer(HttpExchange exchange, int status, String text, String session) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (session != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
		}
		exchange.sendResponseHeaders(status, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}
}
