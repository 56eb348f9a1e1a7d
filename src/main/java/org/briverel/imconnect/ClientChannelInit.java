/*
 * Builds each new channel's pipeline. Inbound bytes are cut into frames by a length-field decoder,
 * and outgoing data gets its length header from a prepender. An inline handler writes initcontent
 * when the channel opens, then reads each frame as UTF-8 JSON. Frames with a non-empty repo are
 * stored through IMHelp.setMessage and their repo is put on IMChatManager's receive queue; all
 * other frames go to back.
 */
package org.briverel.imconnect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.briverel.callbacnk.IMCallBack;
import org.briverel.imchat.IMChatManager;
import org.briverel.utils.FrameConst;
import org.briverel.utils.IMHelp;

/**
 * Pipeline of a connection to the gateway or the message server: frames carry a 2-byte length
 * header (FrameConst), each frame is one JSON text. A reply that carries a repo id is stored for
 * the call waiting on it; every other frame goes to the callback.
 */
public class ClientChannelInit extends ChannelInitializer<SocketChannel> {
	private static final Logger log = Logger.getLogger(ClientChannelInit.class);

	private IMCallBack back;
	private String initcontent;

	public ClientChannelInit(IMCallBack back, String initcontent) {
		this.back = back;
		this.initcontent = initcontent;
	}

	@Override
	protected void initChannel(SocketChannel sc) throws Exception {
		ChannelPipeline pipeline = sc.pipeline();
		// Inbound events pass handlers in the order they were added, so the decoder must sit
		// before the handler that expects whole frames.
		pipeline.addLast(new LengthFieldBasedFrameDecoder(FrameConst.MAX_FRAME_LENGTH,
				FrameConst.FIELD_OFFSET_LENGTH, FrameConst.HEADER_LENGTH,
				FrameConst.ADJUSTMENT_LENGTH, FrameConst.STRIP_BYTES_LENGTH));
		pipeline.addLast(new LengthFieldPrepender(FrameConst.HEADER_LENGTH));
		pipeline.addLast(new ChannelInboundHandlerAdapter() {

			@Override
			public void channelActive(ChannelHandlerContext ctx) throws Exception {
				// A null or empty initcontent sends nothing on connect; otherwise it is the first
				// frame written, and it goes out before channelActive is passed on.
				if (initcontent != null && !"".equals(initcontent)) {
					ctx.writeAndFlush(Unpooled.copiedBuffer(initcontent, StandardCharsets.UTF_8));
				}
				super.channelActive(ctx);
			}

			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
				ByteBuf buf = (ByteBuf) msg;
				String text;
				try {
					text = buf.toString(StandardCharsets.UTF_8);
				} finally {
					// This handler is the last to use the frame, so it releases the buffer here
					// once the text is copied out, even if decoding throws.
					buf.release();
				}
				String repo = null;
				try {
					JSONObject json = JSON.parseObject(text);
					repo = json == null ? null : json.getString("repo");
				} catch (Exception e) {
					// A frame that is not JSON is logged and dropped; it reaches neither the queue
					// nor the callback.
					log.error("收到的数据不是JSON:" + text);
					return;
				}
				if (repo != null && !"".equals(repo)) {
					// The text is stored before the repo is queued, so whoever takes the repo from
					// the queue already finds its message there.
					IMHelp.setMessage(repo, text);
					IMChatManager.getInstance().getReceiveQueues().put(repo);
				} else if (back != null) {
					back.callBackData(text);
				}
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
				log.error("通道异常:" + cause.getMessage());
				// Any pipeline error closes the channel.
				ctx.close();
			}
		});
	}
}
