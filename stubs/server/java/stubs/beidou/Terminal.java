package stubs.beidou;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the BeiDou terminal, a device that can't be had here. It listens on the
 * terminal's port (8899) for the app and speaks its frames (EncodePack / AnalysisReceiveData):
 * directive(6) length(1) lostIds(1) myId(4) otherSideId(4) uuid(14) content(n) '*' checksum(2),
 * the length counting the whole frame, the checksum the XOR of the bytes from the second up to
 * '*' as two hex digits. It keeps the frames the app sends in received, answers each $TXMSG,
 * $BDCAD and $BDTYE with $RXACK (content: ackMinutes, the minutes until it is sent; 255 = its
 * queue is full; below 0 = no answer), reports its card as $BDSTU every 5 s, as a terminal
 * reports its status, and sends the frames a test (send, sendRaw) or a person (say) asks for.
 */
public class Terminal {

	public static final int PORT = 8899;
	public static final Charset GBK = Charset.forName("GBK");

	/** One frame; valid tells whether its length and checksum were right. */
	public static class Frame {
		public String directive;
		public int myId;
		public int otherSideId;
		public String uuid;
		public byte[] content;
		public boolean valid;

		public String text() {
			return new String(content, GBK);
		}
	}

	public final List<Frame> received = new CopyOnWriteArrayList<Frame>();
	public volatile int ackMinutes = 1;
	/** The card in the terminal, reported by $BDSTU. */
	public volatile String card = "100001";
	private final AtomicLong uuids = new AtomicLong(System.currentTimeMillis() * 10);
	private ServerSocket server;
	private volatile Socket app;
	private static Terminal running;

	/** The terminal of this JVM, started on first use. */
	public static synchronized Terminal get() {
		if (running == null) {
			try {
				running = new Terminal();
				running.server = new ServerSocket(PORT);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			thread(running::accept);
			thread(running::report);
		}
		return running;
	}

	private static void thread(Runnable run) {
		Thread t = new Thread(run, "terminal");
		t.setDaemon(true);
		t.start();
	}

	/** Whether the app is connected. */
	public boolean linked() {
		return app != null;
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = server.accept();
				app = socket;
				thread(() -> read(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void report() {
		while (true) {
			try {
				Thread.sleep(5000);
				if (linked()) {
					send("$BDSTU", 0, 0, uuid(), card);
				}
			} catch (Exception e) {
				// the app went away between the check and the write; the next round tries again
			}
		}
	}

	private void read(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] head = new byte[7];
				in.readFully(head);
				byte[] bytes = new byte[Math.max(7, head[6] & 0xff)];
				System.arraycopy(head, 0, bytes, 0, 7);
				in.readFully(bytes, 7, bytes.length - 7);
				Frame frame = parse(bytes);
				received.add(frame);
				if (frame.directive.matches("\\$(TXMSG|BDCAD|BDTYE)") && ackMinutes >= 0) {
					send(frame("$RXACK", frame.myId, 0, frame.uuid, new byte[] { (byte) ackMinutes }));
				}
			}
		} catch (IOException e) {
			if (app == socket) {
				app = null;
			}
		}
	}

	/** The frame's fields; valid when the length byte, '*' and the checksum are right. */
	public static Frame parse(byte[] bytes) {
		Frame frame = new Frame();
		frame.directive = new String(bytes, 0, 6, StandardCharsets.US_ASCII);
		frame.myId = java.nio.ByteBuffer.wrap(bytes, 8, 4).getInt();
		frame.otherSideId = java.nio.ByteBuffer.wrap(bytes, 12, 4).getInt();
		frame.uuid = new String(bytes, 16, 14, StandardCharsets.US_ASCII);
		frame.content = java.util.Arrays.copyOfRange(bytes, 30, Math.max(30, bytes.length - 3));
		frame.valid = bytes.length >= 33 && (bytes[6] & 0xff) == bytes.length && bytes[bytes.length - 3] == '*'
				&& checksum(bytes).equals(new String(bytes, bytes.length - 2, 2, StandardCharsets.US_ASCII));
		return frame;
	}

	private static String checksum(byte[] bytes) {
		int sum = 0;
		for (int i = 1; i < bytes.length - 3; i++) {
			sum ^= bytes[i];
		}
		return String.format("%02X", sum & 0xff);
	}

	/** A frame in the terminal's format. */
	public static byte[] frame(String directive, int myId, int otherSideId, String uuid, byte[] content) {
		byte[] bytes = new byte[33 + content.length];
		System.arraycopy(directive.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 6);
		bytes[6] = (byte) bytes.length;
		java.nio.ByteBuffer.wrap(bytes, 8, 8).putInt(myId).putInt(otherSideId);
		byte[] id = uuid.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(id, 0, bytes, 16, Math.min(14, id.length));
		System.arraycopy(content, 0, bytes, 30, content.length);
		bytes[bytes.length - 3] = '*';
		System.arraycopy(checksum(bytes).getBytes(StandardCharsets.US_ASCII), 0, bytes, bytes.length - 2, 2);
		return bytes;
	}

	/** A new 14-digit uuid. */
	public String uuid() {
		return String.valueOf(uuids.incrementAndGet());
	}

	/** Sends one frame with GBK text content. */
	public void send(String directive, int myId, int otherSideId, String uuid, String content) {
		send(frame(directive, myId, otherSideId, uuid, content.getBytes(GBK)));
	}

	/** Writes the parts one by one, with a pause between, so the app reads them apart. */
	public synchronized void send(byte[]... parts) {
		try {
			OutputStream out = app.getOutputStream();
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					Thread.sleep(100);
				}
				out.write(parts[i]);
				out.flush();
			}
		} catch (Exception e) {
			throw new IllegalStateException("the app is not linked to the terminal", e);
		}
	}

	/**
	 * What a person sends to the user of id me: "$TXMSG FROM TEXT" (a text from user FROM), or
	 * "$BDBYE TEXT", "$BDRAD TEXT", "$BDRMC TEXT", "$BDSTU TEXT".
	 */
	public void say(int me, String line) {
		String[] parts = line.split(" ", 2);
		if (parts[0].equals("$TXMSG")) {
			String[] text = parts[1].split(" ", 2);
			send(parts[0], Integer.parseInt(text[0]), me, uuid(), text[1]);
		} else {
			send(parts[0], me, 0, uuid(), parts.length > 1 ? parts[1] : "");
		}
	}
}
