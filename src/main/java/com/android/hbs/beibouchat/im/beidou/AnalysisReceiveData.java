/*
 * Decodes frames from the device connection. Each read copies every readable byte into one array
 * and slices it into fixed-width header fields, a variable content body and a 3-byte tail. The
 * result goes to BdDevice.Receive as a DeviceProtocolModel, while the raw array is passed down the
 * pipeline. channelActive publishes the context through BdDevice.deviceChannel, which
 * BdDevice.Send writes to, and errors or reader idleness close the channel.
 */
package com.android.hbs.beibouchat.im.beidou;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.List;

public class AnalysisReceiveData extends ByteToMessageDecoder {

	// 指令(6) + 分隔符(1) + 丢失ID(1) + 本方ID(4) + 对方ID(4) + uuid(14) + 末尾(3)
	private static final int MIN_FRAME_LENGTH = 6 + 1 + 1 + 4 + 4 + 14 + 3;

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf buff,
			List<Object> out) throws Exception {

		int readLen = 0;
		// Input shorter than a full header plus tail is discarded rather than kept for a later
		// read, so no slice below can run past the array.
		if (buff.readableBytes() < MIN_FRAME_LENGTH) {
			buff.skipBytes(buff.readableBytes());
			return;
		}
		byte[] req = new byte[buff.readableBytes()];
		buff.readBytes(req);
		// 指令
		byte[] directive = new byte[6];
		System.arraycopy(req, readLen, directive, 0, directive.length);
		// The extra 1 skips the separator byte that follows the directive.
		readLen = readLen + directive.length + 1;
		// 丢失ID
		byte[] lostIds = new byte[1];
		System.arraycopy(req, readLen, lostIds, 0, lostIds.length);
		readLen = readLen + lostIds.length;

		byte[] myId = new byte[4];
		System.arraycopy(req, readLen, myId, 0, myId.length);
		readLen = readLen + myId.length;

		byte[] otherSideId = new byte[4];
		System.arraycopy(req, readLen, otherSideId, 0, otherSideId.length);
		readLen = readLen + otherSideId.length;
		// uuid
		byte[] uuid = new byte[14];
		System.arraycopy(req, readLen, uuid, 0, uuid.length);
		readLen = readLen + uuid.length;
		// 内容，去掉末尾的3个字节

		byte[] content = new byte[(req.length - readLen) - 1 - 2];
		System.arraycopy(req, readLen, content, 0, content.length);

		DeviceProtocolModel dpm = new DeviceProtocolModel();
		dpm.directive = directive;
		dpm.lostIds = lostIds[0];
		dpm.myId = HeadTransfer.toHeadInt4BE(myId);
		dpm.otherSideId = HeadTransfer.toHeadInt4BE(otherSideId);
		dpm.uuid = uuid;
		dpm.content = content;
		out.add(req);
		BdDevice.Receive(dpm);

	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// BdDevice.Send writes through whichever context was stored here last.
		BdDevice.deviceChannel = ctx;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.close();
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
			throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent) evt;
			// Only reader idleness closes the connection; writer-idle and all-idle events are
			// ignored.
			if (e.state() == IdleState.READER_IDLE) {
				ctx.close();
			}
		}
	}

}
