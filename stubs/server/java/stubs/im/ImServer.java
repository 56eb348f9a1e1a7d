package stubs.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.AttributeKey;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IM gateway and message server, which can't be had. It speaks the protocol of
 * the org.briverel SDK: frames with a 2-byte length header, each a JSON text
 * {"cmd","ok","msg","obj","repo"}; replies echo the request's repo. The gateway (port 17000)
 * names the message server and closes; the message server keeps clients, friends, groups, queued
 * messages until acked, and a small HTTP store for uploads (send_get_token). All state is in
 * memory.
 */
public class ImServer {

	public static final int GATEWAY_PORT = 17000;
	public static final int MESSAGE_PORT = 17001;
	public static final int UPLOAD_PORT = 17002;
	/** Host name of this machine as the SDK reaches it (see stubs/hosts). */
	public static final String HOST = "gw.chat.example";

	private static final AttributeKey<String> CLIENT = AttributeKey.valueOf("clientId");

	private final EventLoopGroup group = new NioEventLoopGroup();
	private final List<Channel> listeners = new ArrayList<Channel>();
	private HttpServer uploads;

	/** token -> client id, for send_token logins */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Channel> online = new ConcurrentHashMap<String, Channel>();
	private final Map<String, Set<String>> friends = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, Set<String>> topics = new ConcurrentHashMap<String, Set<String>>();
	/** client id -> messages not yet acked, by uuid */
	private final Map<String, Map<String, String>> pending = new ConcurrentHashMap<String, Map<String, String>>();
	/** upload token -> stored bytes (null until uploaded) */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	/** Runs the stand-in until the process ends; arguments are "token=clientId" logins to accept. */
	public static void main(String[] args) throws Exception {
		ImServer server = start();
		for (String arg : args) {
			server.registerToken(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		System.out.println("IM stand-in: gateway " + GATEWAY_PORT + ", messages " + MESSAGE_PORT + ", uploads " + UPLOAD_PORT);
		Thread.currentThread().join();
	}

	public static ImServer start() throws Exception {
		ImServer server = new ImServer();
		server.listen(GATEWAY_PORT, true);
		server.listen(MESSAGE_PORT, false);
		server.startUploads();
		return server;
	}

	public void stop() {
		for (Channel c : online.values()) {
			c.close();
		}
		for (Channel c : listeners) {
			c.close().syncUninterruptibly();
		}
		group.shutdownGracefully();
		uploads.stop(0);
	}

	/** Lets a client log in with send_token. */
	public void registerToken(String token, String clientId) {
		tokens.put(token, clientId);
	}

	/** Keeps a file in the upload store as send_get_token and an upload do (empty until uploaded); returns its token. */
	public String keep(byte[] data) {
		String token = UUID.randomUUID().toString().replace("-", "");
		files.put(token, data);
		return token;
	}

	public void makeFriends(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	public boolean isOnline(String clientId) {
		return online.containsKey(clientId);
	}

	/** Messages kept for a client that it has not acked yet. */
	public int unacked(String clientId) {
		Map<String, String> box = pending.get(clientId);
		return box == null ? 0 : box.size();
	}

	/** Delivers a p2p message as the server would for a sender (used for server-originated texts too). */
	public String sendP2P(String from, String to, String body) {
		String uuid = UUID.randomUUID().toString();
		deliver(to, uuid, frame("receive_message_p2p", true, "", null, body, from, now(), uuid));
		return uuid;
	}

	private void listen(int port, final boolean gateway) throws InterruptedException {
		ServerBootstrap b = new ServerBootstrap();
		b.group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1024 * 1024 * 1024, 0, 2, 0, 2));
				ch.pipeline().addLast(new LengthFieldPrepender(2));
				ch.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
					@Override
					protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) {
						String text = buf.toString(StandardCharsets.UTF_8);
						JSONObject req;
						try {
							req = JSON.parseObject(text);
						} catch (Exception e) {
							req = null;
						}
						if (req == null) {
							ctx.writeAndFlush(out(frame("network_error", false, "Failed to parse data.", null)));
						} else if (gateway) {
							ctx.writeAndFlush(out(frame("resp_msg_server", true, "", null, HOST + ":" + MESSAGE_PORT)))
									.addListener(ChannelFutureListener.CLOSE);
						} else {
							handle(ctx.channel(), req);
						}
					}

					@Override
					public void channelInactive(ChannelHandlerContext ctx) {
						leave(ctx.channel());
					}

					@Override
					public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
						ctx.close();
					}
				});
			}
		});
		listeners.add(b.bind(port).sync().channel());
	}

	private void handle(Channel ch, JSONObject req) {
		String cmd = req.getString("cmd");
		JSONArray obj = req.getJSONArray("obj");
		if (obj == null) {
			obj = new JSONArray();
		}
		String repo = req.getString("repo");
		String me = ch.attr(CLIENT).get();
		if ("send_client_id".equals(cmd)) {
			login(ch, obj.getString(0));
			reply(ch, "resp_client_id", true, "登录成功", repo);
			return;
		}
		if ("send_token".equals(cmd)) {
			String id = tokens.get(obj.getString(0));
			if (id == null) {
				reply(ch, "resp_client_id", false, "token无效,请重新登录", repo);
			} else {
				login(ch, id);
				reply(ch, "resp_client_id", true, "登录成功", repo);
			}
			return;
		}
		if ("send_ping".equals(cmd)) {
			return;
		}
		if (me == null) {
			reply(ch, "resp_" + cmd, false, "未登录", repo);
			return;
		}
		if ("send_logout".equals(cmd)) {
			ch.writeAndFlush(out(frame("resp_logout", true, "", repo))).addListener(ChannelFutureListener.CLOSE);
		} else if ("p2p_ack".equals(cmd) || "topic_ack".equals(cmd)) {
			Map<String, String> box = pending.get(me);
			if (box != null) {
				box.remove(obj.getString(0));
			}
		} else if ("send_message_p2p".equals(cmd)) {
			String uuid = UUID.randomUUID().toString();
			deliver(obj.getString(1), uuid, frame("receive_message_p2p", true, "", null, obj.getString(0), me, now(), uuid));
			reply(ch, "resp_message_p2p", true, "发送成功", repo, uuid);
		} else if ("send_notify_p2p".equals(cmd)) {
			String uuid = UUID.randomUUID().toString();
			deliver(obj.getString(1), uuid, frame("receive_notify_p2p", true, "", null, obj.getString(0), me, now(), uuid));
			reply(ch, "resp_notify_p2p", true, "发送成功", repo, uuid);
		} else if ("send_message_topic".equals(cmd) || "send_notify_topic".equals(cmd)) {
			String name = obj.getString(1);
			Set<String> members = topics.get(name);
			if (members == null || !members.contains(me)) {
				reply(ch, "resp_" + cmd.substring(5), false, "不在该群中", repo);
				return;
			}
			String receive = cmd.replace("send_", "receive_");
			for (String member : members) {
				if (!member.equals(me)) {
					String uuid = UUID.randomUUID().toString();
					deliver(member, uuid, frame(receive, true, "", null, obj.getString(0), name, me, now(), uuid));
				}
			}
			reply(ch, "resp_" + cmd.substring(5), true, "发送成功", repo);
		} else if ("send_create_topic".equals(cmd)) {
			String name = obj.getString(0);
			boolean created = topics.putIfAbsent(name, new LinkedHashSet<String>()) == null;
			if (created) {
				topics.get(name).add(me);
			}
			reply(ch, "resp_create_topic", created, created ? "创建成功" : "群已存在", repo);
		} else if ("send_join_topic".equals(cmd) || "send_invite_topic".equals(cmd)) {
			Set<String> members = topics.get(obj.getString(0));
			if (members != null) {
				members.add(obj.size() > 1 ? obj.getString(1) : me);
			}
			reply(ch, "resp_" + cmd.substring(5), members != null, members != null ? "加入成功" : "群不存在", repo);
		} else if ("send_leave_topic".equals(cmd)) {
			Set<String> members = topics.get(obj.getString(0));
			boolean left = members != null && members.remove(me);
			reply(ch, "resp_leave_topic", left, left ? "退出成功" : "不在该群中", repo);
		} else if ("send_list_topic".equals(cmd)) {
			List<String> mine = new ArrayList<String>();
			for (Map.Entry<String, Set<String>> e : topics.entrySet()) {
				if (e.getValue().contains(me)) {
					mine.add(e.getKey());
				}
			}
			reply(ch, "resp_list_topic", true, "", repo, JSON.toJSONString(mine));
		} else if ("send_topic_members_list".equals(cmd)) {
			Set<String> members = topics.get(obj.getString(0));
			if (members == null) {
				reply(ch, "resp_topic_members_list", false, "群不存在", repo);
			} else {
				reply(ch, "resp_topic_members_list", true, "", repo, obj.getString(0), clientIds(members));
			}
		} else if ("send_add_friend".equals(cmd)) {
			makeFriends(me, obj.getString(0));
			notify(obj.getString(0), 1001, me);
			reply(ch, "resp_add_friend", true, "添加成功", repo);
		} else if ("send_del_friend".equals(cmd)) {
			friendsOf(me).remove(obj.getString(0));
			friendsOf(obj.getString(0)).remove(me);
			notify(obj.getString(0), 1004, me);
			reply(ch, "resp_del_friend", true, "删除成功", repo);
		} else if ("send_view_friends".equals(cmd)) {
			// the friends who are online: the app reads their status from this list
			Set<String> on = new LinkedHashSet<String>(friendsOf(me));
			on.retainAll(online.keySet());
			reply(ch, "resp_view_friends", true, "", repo, clientIds(on));
		} else if ("send_get_token".equals(cmd)) {
			String token = UUID.randomUUID().toString().replace("-", "");
			files.put(token, new byte[0]);
			String base = "http://" + HOST + ":" + UPLOAD_PORT;
			String domain = base + "/files/" + token + ("vox".equals(obj.getString(0)) ? ".amr" : ".jpg");
			reply(ch, "resp_get_token", true, "", repo, token, obj.getString(0), obj.getString(1), domain, base + "/upload");
		} else {
			reply(ch, "resp_" + cmd, false, "未知命令", repo);
		}
	}

	private void login(Channel ch, String id) {
		Channel old = online.put(id, ch);
		ch.attr(CLIENT).set(id);
		if (old != null && old != ch) {
			old.attr(CLIENT).set(null);
			old.writeAndFlush(out(frame("resp_logout", true, "您的账号在其他地方登录", null))).addListener(ChannelFutureListener.CLOSE);
		}
		for (String friend : friendsOf(id)) {
			notify(friend, 6000, id);
		}
		Map<String, String> box = pending.get(id);
		if (box != null) {
			for (String queued : new ArrayList<String>(box.values())) {
				ch.writeAndFlush(out(queued));
			}
		}
	}

	private void leave(Channel ch) {
		String id = ch.attr(CLIENT).get();
		if (id != null && online.remove(id, ch)) {
			for (String friend : friendsOf(id)) {
				notify(friend, 6001, id);
			}
		}
	}

	/** Sends a presence or friend notice to an online client; notices are not queued. */
	private void notify(String to, int code, String msg) {
		Channel ch = online.get(to);
		if (ch != null) {
			JSONObject body = new JSONObject();
			body.put("type", "NOTIFY");
			body.put("notifyCode", code);
			body.put("notifyMsg", msg);
			ch.writeAndFlush(out(frame("receive_notify_p2p", true, "", null, body.toJSONString(), "", now(), UUID.randomUUID().toString())));
		}
	}

	/** Keeps the message until the receiver acks it, and sends it now if the receiver is online. */
	private void deliver(String to, String uuid, String frame) {
		Map<String, String> box = pending.get(to);
		if (box == null) {
			pending.putIfAbsent(to, new ConcurrentHashMap<String, String>());
			box = pending.get(to);
		}
		box.put(uuid, frame);
		Channel ch = online.get(to);
		if (ch != null) {
			ch.writeAndFlush(out(frame));
		}
	}

	private Set<String> friendsOf(String id) {
		Set<String> set = friends.get(id);
		if (set == null) {
			friends.putIfAbsent(id, ConcurrentHashMap.<String>newKeySet());
			set = friends.get(id);
		}
		return set;
	}

	private static String clientIds(Set<String> ids) {
		JSONArray array = new JSONArray();
		for (String id : ids) {
			JSONObject o = new JSONObject();
			o.put("ClientID", id);
			array.add(o);
		}
		return array.toJSONString();
	}

	private static void reply(Channel ch, String cmd, boolean ok, String msg, String repo, String... obj) {
		ch.writeAndFlush(out(frame(cmd, ok, msg, repo, obj)));
	}

	private static String frame(String cmd, boolean ok, String msg, String repo, String... obj) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("cmd", cmd);
		f.put("ok", ok);
		f.put("msg", msg);
		f.put("obj", obj);
		f.put("repo", repo);
		return JSON.toJSONString(f, SerializerFeature.WriteMapNullValue);
	}

	private static ByteBuf out(String text) {
		return Unpooled.copiedBuffer(text, StandardCharsets.UTF_8);
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** POST /upload (multipart: token, file) stores a file; GET /files/{token}... serves it back. */
	private void startUploads() throws Exception {
		uploads = HttpServer.create(new InetSocketAddress(UPLOAD_PORT), 0);
		uploads.createContext("/upload", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> parts = stubs.Multipart.parse(stubs.Multipart.readAll(exchange.getRequestBody()),
					type.substring(type.indexOf("boundary=") + 9));
			String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
			int status = token != null && files.containsKey(token) && parts.containsKey("file") ? 200 : 403;
			if (status == 200) {
				files.put(token, parts.get("file"));
			}
			answer(exchange, status, ("{\"ok\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8));
		});
		uploads.createContext("/files/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/files/".length());
			String token = name.split("[._]")[0];
			byte[] data = files.get(token);
			if (data == null || data.length == 0) {
				answer(exchange, 404, new byte[0]);
			} else {
				answer(exchange, 200, data);
			}
		});
		uploads.start();
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] data) throws java.io.IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}
}
