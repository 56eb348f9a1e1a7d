/*
 * Holds fixed values: the app name, token URLs for image and voice files, the IM gateway host and
 * port, and the cmd strings that tag callback JSON.
 */
package org.briverel.utils;

public class Constant {
	// APP 应用名称
	public static final String APP_NAME = "imsdk";

	// 资源文件分发 图片文件tokenurl
	public static final String IMAGE_TOKEN_URL = "http://203.0.113.10:8080/smallSecretary/api/v1/getImageToken";

	// 语音文件tokenurl
	public static final String VOICE_TOKEN_URL = "http://203.0.113.10:8080/smallSecretary/api/v1/getVoxToken";

	/******************  定义 IM网关地址和端口********************/
	public static final String GATEWAY_HOST = "gw.chat.example";
	/**
	 * NetworkUtils pings GATEWAY_HOST to decide whether the network is up.
	 */
	public static final int GATEWAY_PORT = 17000;

	/******************  定义业务回调CMD********************/
	public static final String RESP_LOGOUT = "resp_logout";
	public static final String RESP_CLIENT_ID = "resp_client_id";
	public static final String RESP_PUSH_P2P = "resp_push_p2p";
	public static final String RECEIVE_ASK = "receive_ask";
	public static final String RECEIVE_MESSAGE_P2P = "receive_message_p2p";
	public static final String RECEIVE_MESSAGE_TOPIC = "receive_message_topic";
	public static final String RECEIVE_NOTIFY_P2P = "receive_notify_p2p";
	public static final String RECEIVE_NOTIFY_TOPIC = "receive_notify_topic";
	/**
	 * Used as the cmd value in the JSON NettyClient gives the callback when a link ends
	 * unexpectedly or reconnecting gives up.
	 */
	public static final String NETWORK_ERROR = "network_error";
}
