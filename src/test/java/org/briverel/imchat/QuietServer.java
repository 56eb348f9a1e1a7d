/*
 * Serves one IM client over a plain socket, using frames made of an unsigned 16-bit length
 * followed by that many bytes of UTF-8 JSON. A reader thread records every request. It answers
 * send_token unless the token is "unanswered", and answers send_get_token with upload details
 * whose last element is upUrl. Tests answer any other request themselves through answer(). A small
 * HTTP server backs /upload and always replies 500. close() shuts down both servers.
 */
package org.briverel.imchat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IM server for one client that answers its login (but with the token "unanswered") and its
 * upload tokens, and no other request unless told to; its uploads answer 500.
 */
public class QuietServer implements AutoCloseable {
	/**
	 * Port 0 picks a free port; port() reports it.
	 */
	private final ServerSocket server = new ServerSocket(0);
	private final HttpServer uploads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	/**
	 * Written by the reader thread and read by test threads, so answer() may only be called after
	 * the client has connected.
	 */
	private volatile DataOutputStream out;
	/** The requests the client sent. */
	public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	/** Where the upload tokens send the files. */
	public String upUrl;

	public QuietServer() throws Exception {
		uploads.createContext("/upload", exchange -> {
			// Reads the whole body before replying, so the client finishes sending. A length of -1
			// means the 500 reply has no body.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		uploads.start();
		upUrl = "http://127.0.0.1:" + uploads.getAddress().getPort() + "/upload";
		// Accepts a single connection; any exception, including the one close() causes, ends the
		// loop silently.
		Thread reader = new Thread(() -> {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					// The length is unsigned, so a frame holds at most 65535 bytes.
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					JSONObject req = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
					received.add(req);
					if ("send_token".equals(req.getString("cmd")) && !"unanswered".equals(req.getJSONArray("obj").getString(0))) {
						answer(req);
					} else if ("send_get_token".equals(req.getString("cmd"))) {
						// upUrl is read at answer time, so a change a test makes after linking
						// still reaches the next upload token.
						answer(req, "token", "image", "add", "http://127.0.0.1:1/files/f.jpg", upUrl);
					}
				}
			} catch (Exception ignored) {
			}
		});
		// A daemon, so a reader still blocked on the socket never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Answers the request with ok true. */
	public void answer(JSONObject req, String... obj) throws Exception {
		JSONObject f = new JSONObject();
		// Answers keep the request's command with its prefix swapped, so send_token becomes
		// resp_token, and they echo repo so the client can match the reply.
		f.put("cmd", req.getString("cmd").replace("send_", "resp_"));
		f.put("ok", true);
		f.put("msg", "");
		f.put("obj", obj);
		f.put("repo", req.getString("repo"));
		byte[] data = f.toJSONString().getBytes(StandardCharsets.UTF_8);
		// The reader thread and test threads may both answer; the lock keeps each length and body
		// together on the stream.
		synchronized (this) {
			out.writeShort(data.length);
			out.write(data);
			out.flush();
		}
	}

	@Override
	public void close() throws Exception {
		server.close();
		uploads.stop(0);
	}
}
