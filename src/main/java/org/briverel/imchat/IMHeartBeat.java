package org.briverel.imchat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * @Description: thread sending heartbeat packets

 *
 */
public class IMHeartBeat extends Thread {
	private static final Logger log = Logger.getLogger(IMHeartBeat.class);
	// running flag
	protected AtomicBoolean isRunning = new AtomicBoolean(true);
	private ChannelFuture cf = null;

	public IMHeartBeat (ChannelFuture cf){
		this.cf = cf;
	}

	
	/*
	 * @description: sends a ping every five seconds while running
	 */
	public void run() {
		// stopRunning interrupts the sleep. The flag is checked again after waking, so no ping is
		// sent once stopped.
		while(isRunning.get()){
			try {
				sleep(5000);
			} catch (InterruptedException e) {
				log.error("\u7ebf\u7a0b\u505c\u6b62\u7ec8\u6b62\u6c89\u7761"+e.getMessage());
			}
			if(isRunning.get()){
				// heartbeat message body
				String content = "{\"cmd\":\"send_ping\",\"obj\":[], \"repo\":null}";
				// turn the string into a message
				ByteBuf message = Unpooled.buffer(content.getBytes().length);
				message.writeBytes(content.getBytes());
				cf.channel().writeAndFlush(message);
			}
		}
	}
	
	public void stopRunning(){
		isRunning.set(false);
		this.interrupt();
	}
}
