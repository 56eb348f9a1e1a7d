/*
 * Checks EncodePack and AnalysisReceiveData through Netty EmbeddedChannels, and BdDevice.Connect
 * against a local ServerSocket. A DeviceProtocolModel is encoded, and the bytes are fed back
 * through a LengthFieldBasedFrameDecoder. The decoded models reach the static callback that
 * Connect registered, so Connect must be called before anything is decoded. The remaining tests
 * check that encoding releases its buffers, that a second link reports to its own callback, and
 * that a failed link leaves no Netty event-loop threads.
 */
package com.android.hbs.beibouchat.im.beidou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;

/** EncodePack and AnalysisReceiveData: the terminal's frame, both ways. */
public class FrameTest {

	private static DeviceProtocolModel model(String directive, int myId, int otherSideId, String uuid, byte[] content) {
		DeviceProtocolModel dpm = new DeviceProtocolModel();
		dpm.directive = directive.getBytes();
		dpm.myId = myId;
		dpm.otherSideId = otherSideId;
		// The uuid goes in as raw bytes. It comes back padded with NULs to a fixed 14 bytes:
		// "1234567" returns with seven NULs after it.
		dpm.uuid = uuid.getBytes();
		dpm.content = content;
		return dpm;
	}

	private static byte[] encode(DeviceProtocolModel dpm) {
		EmbeddedChannel out = new EmbeddedChannel(new EncodePack());
		out.writeOutbound(dpm);
		ByteBuf buf = out.readOutbound();
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		// The copy is taken first, then the outbound buffer is released, so the test itself leaks
		// nothing.
		buf.release();
		return bytes;
	}

	@Test
	public void framesRoundTripWithTheirLengthAndChecksum() throws Exception {
		// the sample frame of the first commit's test.java: $RXACK, length 0x22, checksum "14"
		byte[] sample = encode(model("$RXACK", 0x570, 0, "14576834084770", new byte[] { 2 }));
		// The exact bytes are pinned, so any change to field order, padding or checksum fails
		// here.
		assertArrayEquals(Tools.hexStringToBytes("24525841434b220000000570000000003134353736383334303834373730022a3134"), sample);

		List<DeviceProtocolModel> read = new CopyOnWriteArrayList<DeviceProtocolModel>();
		// with no attempts to connect, this only sets the callback that decoded frames go to
		BdDevice.Connect("127.0.0.1", 1, 0, new ConnectCallBack() {
			public void Success() {
			}

			public void Fail() {
			}

			public void Read(DeviceProtocolModel dpm) {
				read.add(dpm);
			}
		});
		byte[] text = "你好,北斗".getBytes(BeiDouManager.CODING);
		byte[] frame = encode(model("$TXMSG", 12, 3001, "1234567", text));
		// The frame adds 33 bytes of header and trailer to the content. The single length byte at
		// offset 6 counts the whole frame, not only the content.
		assertEquals(33 + text.length, frame.length);
		assertEquals(frame.length, frame[6] & 0xff);

		// The length field starts at offset 6 and is 1 byte long. The adjustment of -7 takes off
		// the 6 + 1 bytes the decoder adds back, so a frame of L bytes is cut at exactly L.
		// Nothing is stripped, so AnalysisReceiveData sees the whole frame.
		EmbeddedChannel in = new EmbeddedChannel(new LengthFieldBasedFrameDecoder(1024 * 1024, 6, 1, -7, 0),
				new AnalysisReceiveData());
		// Two frames in one buffer are split by the decoder and reach the callback in order.
		in.writeInbound(Unpooled.wrappedBuffer(frame, sample));
		assertEquals(2, read.size());
		DeviceProtocolModel dpm = read.get(0);
		assertEquals("$TXMSG", new String(dpm.directive));
		assertEquals(12, dpm.myId);
		assertEquals(3001, dpm.otherSideId);
		assertEquals("1234567\0\0\0\0\0\0\0", new String(dpm.uuid));
		assertArrayEquals(text, dpm.content);
		assertEquals(0x570, read.get(1).myId);
		assertArrayEquals(new byte[] { 2 }, read.get(1).content);
	}

	/** A callback that notes the results of a link, "Success" or "Fail". */
	private static ConnectCallBack noting(List<String> results) {
		return new ConnectCallBack() {
			public void Success() {
				results.add("Success");
			}

			public void Fail() {
				results.add("Fail");
			}

			public void Read(DeviceProtocolModel dpm) {
			}
		};
	}

	private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void aFrameLeavesNoBufferBehind() {
		List<ByteBuf> made = new ArrayList<ByteBuf>();
		EmbeddedChannel out = new EmbeddedChannel(new EncodePack());
		// Records every buffer the encoder allocates, so the check below covers intermediate
		// buffers as well as the one handed out.
		out.config().setAllocator(new AbstractByteBufAllocator(false) {
			protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
				ByteBuf buf = Unpooled.buffer(initialCapacity, maxCapacity);
				made.add(buf);
				return buf;
			}

			protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
				return newHeapBuffer(initialCapacity, maxCapacity);
			}

			public boolean isDirectBufferPooled() {
				return false;
			}
		});
		// Null content exercises the path with no content at all.
		out.writeOutbound(model("$RXACK", 1, 0, "1", null));
		((ByteBuf) out.readOutbound()).release();
		assertTrue(made.stream().allMatch(buf -> buf.refCnt() == 0));
	}

	@Test
	public void aSecondLinkTellsItsOwnCallback() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket device = new ServerSocket(0)) {
			List<String> first = new CopyOnWriteArrayList<String>();
			List<String> second = new CopyOnWriteArrayList<String>();
			BdDevice.Connect("127.0.0.1", device.getLocalPort(), 1, noting(first));
			until(() -> first.contains("Success"));
			BdDevice.Connect("127.0.0.1", device.getLocalPort(), 1, noting(second));
			// Checked straight after the second Connect, with no wait. An already-open link
			// reports Success to the new callback at once, and the first callback gets nothing
			// more.
			assertEquals(List.of("Success"), second);
			assertEquals(List.of("Success"), first);
		} finally {
			BdDevice.deviceChannelClose();
			// Waiting until deviceChannel is null keeps the next test from inheriting the open
			// channel.
			until(() -> BdDevice.deviceChannel == null);
		}
	}

	@Test
	public void aDeviceThatCannotBeReachedLeavesNoThreads() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		List<String> results = new CopyOnWriteArrayList<String>();
		int port;
		// The socket is bound and then closed, so the port is free but nothing listens on it.
		// Connect is given 2 attempts.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		BdDevice.Connect("127.0.0.1", port, 2, noting(results));
		until(() -> results.contains("Fail"));
		// Threads named nioEventLoopGroup are Netty's default event-loop threads. Every one
		// started by the failed Connect must have ended.
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("nioEventLoopGroup")).collect(Collectors.toList()).isEmpty());
	}
}
