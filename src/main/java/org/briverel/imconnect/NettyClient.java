/*
 * Runs one TCP link to the IM gateway on its own thread. It connects with Netty, starts an
 * IMSendMessage thread that works from the shared send queue and an IMHeartBeat thread, and then
 * blocks until the channel closes. When the link ends or the connect throws, it stops whichever
 * helper threads were started and shuts down the event loop group. It then sends a network_error
 * JSON to the callback unless IMChat's state is -1 or -2 or IMChat now holds a different client.
 */
package org.briverel.imconnect;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.briverel.callbacnk.IMCallBack;
import org.briverel.imchat.IMChat;
import org.briverel.imchat.IMChatManager;
import org.briverel.imchat.IMHeartBeat;
import org.briverel.imchat.IMSendMessage;
import org.briverel.utils.Constant;
import org.briverel.utils.NetworkUtils;

public class NettyClient extends Thread {
	private static final Logger log = Logger.getLogger(NettyClient.class);

	private ChannelFuture cf;
	private String host;
	private int port;
	private IMCallBack back;
	private String initcontent;
	// the send queue of this link, set by IMChat.connect just before
	private BlockingQueue<String> sendQueue = IMChatManager.getInstance().getSendQueue();

	public NettyClient(String host, int port, IMCallBack back, String initcontent) {
		this.host = host;
		this.port = port;
		this.back = back;
		this.initcontent = initcontent;
	}

	@Override
	public void run() {
		IMSendMessage sendmessage = null;
		IMHeartBeat heartbeat = null;
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group);
			// TCP_NODELAY turns off Nagle batching, so small frames such as heartbeats go out at
			// once.
			b.channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
					.handler(new ClientChannelInit(back,initcontent));
			// sync() blocks until the connect finishes and throws if it fails, so neither helper
			// thread is started and finally sees both as null.
			cf = b.connect(host, port).sync();
			sendmessage = new IMSendMessage(cf, sendQueue);
			sendmessage.start();
			heartbeat = new IMHeartBeat(cf);
			heartbeat.start();
			// This keeps run() alive for the whole life of the link; the finally block runs only
			// after the channel has closed.
			cf.channel().closeFuture().sync();
		} catch (Exception e) {
			log.error("链接异常:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (heartbeat != null) {
				heartbeat.stopRunning();
			}
			if (sendmessage != null) {
				sendmessage.stopRunning();
			}
			group.shutdownGracefully(); // 关闭所有资源
			log.error("IM服务器断开");
			// States -1 and -2 suppress the network-error callback, and so does a link that is no
			// longer IMChat's client (closed, or replaced by a new link). Otherwise the state is
			// reset to 0 and reported.
			if(IMChat.getInstance().getClient() == this && IMChat.getInstance().getConnectState()!=-1 && IMChat.getInstance().getConnectState()!=-2){
				IMChat.getInstance().setConnectState(0);
				String msg = "{\"cmd\":\"" + Constant.NETWORK_ERROR + "\",\"ok\":true,\"msg\":\"网络失败,无法重新连接 请检查网络设置.\",\"obj\":[], \"repo\":null}";
				back.callBackData(msg);
			}
			// Both fields are cleared after the callback, so getCf returns null once this link has
			// ended.
			back = null;
			cf = null;
		}
	}

	public ChannelFuture getCf() {
		return cf;
	}

	/**
	 * This makes up to three attempts. Each failed ping sleeps attempt*3000 ms (3 s, 6 s, then 9
	 * s, including after the last try). The first good ping sets state 1 and calls rcLogin.
	 * Because pingNetWork resets the state to 0, a state still at 0 afterwards means every ping
	 * failed.
	 */
	private void reconnection() throws RuntimeException {
    	IMChat.getInstance().setConnectState(0);
		int maxAttempts = 3;
		int attempt = 0;
		while (attempt<maxAttempts) {
			attempt++;
			log.info("SDK自动重新连接 ,第" + attempt + "次重连...");
			boolean status = NetworkUtils.pingNetWork();
			if (!status) {
				try {
					sleep(attempt*3000);
				} catch (InterruptedException e1) {}
				continue;
			}
			IMChat.getInstance().setConnectState(1);
			IMChatManager.getInstance().rcLogin();
			break;
		}
		if(IMChat.getInstance().getConnectState()==0){
			String msg = "{\"cmd\":\"" + Constant.NETWORK_ERROR + "\",\"ok\":true,\"msg\":\"网络失败,无法重新连接 请检查网络设置.\",\"obj\":[], \"repo\":null}";
			back.callBackData(msg);
			return;
		}
	}
}
