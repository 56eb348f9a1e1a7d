package org.briverel.imchat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * @Description: thread sending queued messages

 *
 */
public class IMSendMessage extends Thread {

	private static final Logger log = Logger.getLogger(IMSendMessage.class);
	// running flag
	protected AtomicBoolean isRunning = new AtomicBoolean(true);
	private ChannelFuture cf = null;
	private BlockingQueue<String> queue;
	
	public IMSendMessage(ChannelFuture cf, BlockingQueue<String> queue){
		this.cf = cf;
		this.queue = queue;
	}

	/*
	 * @description: sends queued messages while running
	 */
	public void run() {
		while (isRunning.get()) {
			try {
				// take the next string to send
				String content = queue.take();
				if(isRunning.get()){
					// turn the string into a message
					ByteBuf message = Unpooled.buffer(content.getBytes().length);
					message.writeBytes(content.getBytes());
					cf.channel().writeAndFlush(message);
				}
			} catch (Exception e) {
				log.error("\u83b7\u53d6\u6d88\u606f\u5f02\u5e38\u7ec8\u6b62");
			}
		}
	}
	
	public void stopRunning(){
		// The flag is cleared before the marker is queued. If other items are ahead of it, the
		// thread ends on the first of them and the marker stays in this link's own queue.
		isRunning.set(false);
		try {
			// wakes up the blocking take
			queue.put("cmd_stop");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
