/*
 * Test helper that logs in to the chat gateway over TCP as a further user. A daemon thread reads
 * each incoming frame into a shared queue that next consumes; a frame is an unsigned two-byte
 * length followed by that many UTF-8 bytes of JSON. send writes frames in the same format.
 */
package org.briverel.imchat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second IM client that speaks the frame protocol directly, as another user of the server. */
public class RawClient implements AutoCloseable {
	private final Socket socket;
	private final DataOutputStream out;
	private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();

	public RawClient(String clientId) throws Exception {
		socket = new Socket("gw.chat.example", 17001);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					// A closed socket or an unparsable frame ends this thread for good, after
					// which next only times out.
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					frames.add(JSON.parseObject(new String(data, StandardCharsets.UTF_8)));
				}
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		send("send_client_id", "login", clientId);
		next("resp_client_id");
	}

	public void send(String cmd, String repo, String... obj) throws Exception {
		JSONObject f = new JSONObject();
		f.put("cmd", cmd);
		f.put("obj", obj);
		f.put("repo", repo);
		byte[] data = f.toJSONString().getBytes(StandardCharsets.UTF_8);
		// Locked so that frames sent from several threads never mix their length and bytes.
		synchronized (out) {
			out.writeShort(data.length);
			out.write(data);
			out.flush();
		}
	}

	/** The next frame with this cmd, skipping others; null after 5 s. */
	public JSONObject next(String cmd) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		JSONObject f;
		// Frames of other commands are dropped for good; once the deadline has passed, poll
		// returns null at once.
		while ((f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (cmd.equals(f.getString("cmd"))) {
				return f;
			}
		}
		return null;
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
