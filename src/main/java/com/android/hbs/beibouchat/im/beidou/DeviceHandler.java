/*
 * Opens a TCP connection to a device on a background thread, retrying up to a given number of
 * attempts, and reports the outcome through BdDevice. The constructor sets BdDevice.isConnecting
 * and starts the thread itself, so creating the object is enough to begin connecting. Each attempt
 * builds a Netty pipeline that splits incoming bytes into frames by a one-byte length field,
 * encodes outgoing DeviceProtocolModel objects, watches read idleness and passes frames to
 * AnalysisReceiveData. Once connected, the thread blocks until the channel closes, then calls
 * ConnResult(false) and clears the connecting flag.
 */
package com.android.hbs.beibouchat.im.beidou;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * 底层连接设备
 * 
 */
public class DeviceHandler implements Runnable {

	private int maxConnCount = 3;

	private String ip;
	private int port;

	/**
	 * 底层连接设备
	 * 
	 * @param ip
	 *            host
	 * @param port
	 *            端口
	 * @param connCount
	 *            最大连接尝试次数
	 */
	public DeviceHandler(String ip, int port, int connCount) {
		this.ip = ip;
		this.port = port;
		this.maxConnCount = connCount;
		BdDevice.isConnecting = true;

		new Thread(this).start();
	}

	@Override
	public void run() {

		try {
			int i = 0;
			EventLoopGroup group = new NioEventLoopGroup();
			
			// Each failed connect increments i, so a connCount of 3 allows at most three attempts,
			// and a connCount of 0 or less skips the loop and goes straight to ConnResult(false).
			while (i < maxConnCount) {
				try {
					Bootstrap b = new Bootstrap();

					b.group(group);
					b.channel(NioSocketChannel.class);
					b.option(ChannelOption.TCP_NODELAY, true); // 解决延迟的问题
					b.handler(new DeviceHandle_Work());
					Channel ch = b.connect(ip, port).sync().channel();
					
					System.out.println("================================服务设备连接成功！OK=======================================");

					BdDevice.ConnResult(true);
					i = 0;
					// 阻塞  等待服务器端传回关闭请求后才进行退出  
					ch.closeFuture().sync();
					group.shutdownGracefully();
					break;
				} catch (Exception e) {
					BdDevice.deviceChannel = null;
					i++;
					e.printStackTrace();
					System.out.println(e);
					System.out.println("===============================设备无法连接("
							+ i + ")==================================");
				}
			}
			// Also when every attempt failed, so no group is left running.
			group.shutdownGracefully();
		} catch (Exception e) {
			e.printStackTrace();
			BdDevice.deviceChannel = null;
			System.out.println(e.getMessage());
		}

		// This is also reached after a connection that was made and later closed, so a closed
		// connection is reported with ConnResult(false) too.
		BdDevice.deviceChannel = null;
		BdDevice.ConnResult(false);

		BdDevice.isConnecting = false;
	}

	/**
	 * 设备连接对象
	 * 
	 * 
	 */
	private class DeviceHandle_Work extends ChannelInitializer<SocketChannel> {

		// 长度字段包含整个帧，减去长度字段之前及自身的7个字节
		private final static int ADJUSTMENT_LENGTH = -7;
		private final static int MAX_FRAME_LENGTH = 1024 * 1024;
		private final static int STRIP_BYTES_LENGTH = 0; // 不跳过任何数据
		private final static int HEADER_LENGTH = 1; // 长度字段占一个字节
		private final static int FIELD_OFFSET_LENGTH = 6; // 长度字段位于第6个字节之后

		@Override
		protected void initChannel(SocketChannel sc) throws Exception {
			// The decoder adds offset 6, field size 1, the length byte and the -7 adjustment, so a
			// length byte of 34 yields a 34-byte frame counted from the first byte.
			ChannelPipeline pipeline = sc.pipeline();

			// 按长度字段分包
			pipeline.addLast("request_head", new LengthFieldBasedFrameDecoder(
					MAX_FRAME_LENGTH, FIELD_OFFSET_LENGTH, HEADER_LENGTH,
					ADJUSTMENT_LENGTH, STRIP_BYTES_LENGTH));

			pipeline.addLast("sd", new EncodePack());
			// 12秒读空闲检测
			pipeline.addLast("idleStateHandler", new IdleStateHandler(12, 0, 0));
			// 处理逻辑，基于数据。
			pipeline.addLast("request_data", new AnalysisReceiveData());
		}
	}

}
