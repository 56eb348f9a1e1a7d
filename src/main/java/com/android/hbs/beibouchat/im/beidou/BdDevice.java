package com.android.hbs.beibouchat.im.beidou;

import io.netty.channel.ChannelHandlerContext;

/**
 * Static holder for the one device connection and its callback, shared by the whole class.
 */
public class BdDevice {
	public static ChannelHandlerContext deviceChannel;
	private static ConnectCallBack connectCallBack;
	public static boolean isConnecting = false;

	public static void Connect(String ip, int port, int connCount,
			ConnectCallBack callBack) {
		// callBack takes over from any earlier callback. While a connect is pending or live, a
		// new call only reports success to it.
		connectCallBack = callBack;
		if (isConnecting) {
			ConnResult(true);
			System.out
					.println("============正在连接中或已经连接上了！！，稍安勿躁=============");
		} else {
			System.out
					.println("============isConnecting===========isConnecting================");
			new DeviceHandler(ip, port, connCount);
		}

	}

	/**
	 * Returns false only when no channel is set; true means the write was handed to Netty.
	 */
	public static boolean Send(DeviceProtocolModel dpm) {
		boolean sent = false;
		if (deviceChannel != null) {
			deviceChannel.writeAndFlush(dpm);
			sent = true;
		} else {
			System.out
					.println("===========没有建立和设备的的连接，不能发送================");
			deviceChannel = null;
		}
		return sent;
	}

	public static void ConnResult(boolean success) {
		if (success) {
			if (BdDevice.connectCallBack != null) {
				BdDevice.connectCallBack.Success();
			}
		} else {
			// A failure clears the channel and the flag, so the next Connect builds a new
			// DeviceHandler.
			deviceChannel = null;
			isConnecting = false;
			if (BdDevice.connectCallBack != null) {
				BdDevice.connectCallBack.Fail();
			}
		}
	}

	public static void Receive(DeviceProtocolModel dpm) {
		// Dropped while no callback is set; deviceChannelClose sets it to null.
		if (BdDevice.connectCallBack != null) {
			BdDevice.connectCallBack.Read(dpm);
		}

	}

	public static void deviceChannelClose() {
		BdDevice.connectCallBack = null;
		if (deviceChannel != null) {
			deviceChannel.close();
		}
		isConnecting = false;
	}

}
