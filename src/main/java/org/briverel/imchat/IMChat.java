/*
 * IMChat is a lazily created singleton that opens the client link to a message server and turns
 * each incoming JSON frame into calls on the caller's callbacks. connect stores the callbacks and
 * takes host and port from its arguments or from init, which asks the gateway over a short-lived
 * Netty connection. It then installs a fresh send queue, closes any earlier link and opens a
 * NettyClient whose callback dispatches frames by their "cmd" field. analysisBody and analysisType
 * build typed message bodies from the body string. The callbacks, host, port and connectState are
 * fields shared between connect and that frame handler.
 */
package org.briverel.imchat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;
import org.briverel.callbacnk.IMCallBack;
import org.briverel.callbacnk.IMCallBackGroup;
import org.briverel.callbacnk.IMCallBackMsg;
import org.briverel.callbacnk.IMCallBackNotify;
import org.briverel.callbacnk.IMCallBackObj;
import org.briverel.callbacnk.IMCallBackP2P;
import org.briverel.common.IMCacheManage;
import org.briverel.entity.CBData;
import org.briverel.entity.ImageMessageBody;
import org.briverel.entity.LocationMessageBody;
import org.briverel.entity.MessageBody;
import org.briverel.entity.MessageType;
import org.briverel.entity.NotifyMessageBody;
import org.briverel.entity.TextMessageBody;
import org.briverel.entity.VoiceMessageBody;
import org.briverel.imconnect.ClientChannelInit;
import org.briverel.imconnect.NettyClient;
import org.briverel.utils.Constant;
import org.briverel.utils.NotifyCode;

/**
 * @Description: IM client handling class
 *
 */
public class IMChat {

	private static IMChat chat;

	private static final Logger log = Logger.getLogger(IMChat.class);

	private IMCallBackNotify notify;
	private IMCallBackP2P p2pmsg;
	private IMCallBackGroup groupmsg;
	private IMCallBackObj othermsg;
	private IMCallBackMsg backmsg;

	// message server host, assigned by the gateway or passed to connect
	private String host;

	private NettyClient nettyclient;

	private int port;

	/**
	 * Besides marking a closed link, the value -2 makes the frame handler drop network_error
	 * frames instead of passing them to notify.
	 */
	private int connectState = 0; // -2 once setClientNull has closed the channel

	/**
	 * Replaced by every connect call, including the overloads that pass this.timeout back in, and
	 * read through getTimeOut.
	 */
	private int timeout = 8000;

	private IMChat() {

	}

	public int getConnectState() {
		return connectState;
	}

	public void setConnectState(int connectState) {
		this.connectState = connectState;
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static IMChat getInstance() {
		if (chat == null)
			chat = new IMChat();
		return chat;
	}

	public NettyClient getClient() {
		return nettyclient;
	}
	
	/**
	 * Returns without touching the state when there is no client, future or channel. Otherwise the
	 * state becomes -2 before the channel is closed, so a network_error frame arriving after this
	 * point is not reported to notify.
	 */
	public void setClientNull(){
		if(nettyclient == null || nettyclient.getCf()==null || nettyclient.getCf().channel() == null )
			return ;
		setConnectState(-2);
		System.out.println("\u628a\u901a\u9053\u8bbe\u7f6e\u4e3a\u7a7a\uff0c\u76ee\u524d\u7684HASHCODE\uff1a"+nettyclient.hashCode());
		nettyclient.getCf().channel().close();
		nettyclient = null;
	}

	/*
	 * @description: asks the gateway which message server to use
	 */
	private void init() {
		// request body for the server address assignment
		IMChatManager.getInstance().getReceiveQueues().clear();
		// Pending received items are discarded before every gateway lookup, so nothing from an
		// earlier session carries over; connect gives each link a send queue of its own.
		IMCacheManage.initcache();
		String initStr = "{\"cmd\":\"req_msg_server\",\"obj\":[], \"repo\":null}";
		// Each gateway lookup gets its own event loop group, which the finally block shuts down
		// whether the lookup succeeded or failed.
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
					.handler(new ClientChannelInit(new IMCallBack() {
						@Override
						public void callBackData(String msg) {
							@SuppressWarnings("rawtypes")
							JSONArray array = (JSONArray) ((Map) JSON.parse(msg)).get("obj");
							String[] address = String.valueOf(array.get(0)).split(":");
							host = address[0];
							port = Integer.valueOf(address[1]);
							log.info("\u5206\u914d\u670d\u52a1\u5668:" + host + ":" + port);
						}
					}, initStr));

			ChannelFuture cf = b.connect(Constant.GATEWAY_HOST, Constant.GATEWAY_PORT).sync();
			// Blocks until the gateway connection closes, so host and port are already set when
			// init returns if a reply arrived. On an exception init returns and host keeps its
			// earlier value, which may be null.
			cf.channel().closeFuture().sync();

		} catch (Exception e) {
			log.error("\u521d\u59cb\u5316\u94fe\u63a5\u5f02\u5e38:" + e.getMessage());
			e.printStackTrace();
			return;
		} finally {
			group.shutdownGracefully();
			log.error("\u521d\u59cb\u5316\u670d\u52a1\u5668\u65ad\u5f00");
		}
	}
	
	/*
	 * @description: connects through the gateway
	 */
	public void connect(IMCallBackP2P p2pmsg, IMCallBackGroup groupmsg, IMCallBackNotify notify, IMCallBackObj othermsg, int timeout) throws Exception {
		// Supplies an IMCallBackMsg that only prints, and passes null as host so the gateway is
		// asked.
		connect(null, 0, p2pmsg, groupmsg, notify, othermsg, new IMCallBackMsg() {
			@Override
			public void callBackData(String msgId, CBData data) {
				System.out.println("\u603b\u6d88\u606f\u672a\u56de\u8c03...");
			}
		}, timeout);
	}

	/**
	 * @Description: connects to the given host, or asks the gateway for one when chost is null
	 */
	public void connect(String chost, int cport, IMCallBackP2P p2pmsg, IMCallBackGroup groupmsg, IMCallBackNotify notify, IMCallBackObj othermsg, IMCallBackMsg msg, int timeout) throws Exception {
		this.p2pmsg = p2pmsg;
		this.groupmsg = groupmsg;
		this.notify = notify;
		this.othermsg = othermsg;
		this.backmsg = msg;
		if (chost == null)
			init();
		else {
			this.host = chost;
			this.port = cport;
		}
		this.timeout = timeout;
		// Reached with host null only when init got no reply and no earlier connect or setHost had
		// set one.
		if (host == null) {
			log.error("\u672a\u521d\u59cb\u5316\u5f02\u5e38");
			throw new Exception("\u672a\u521d\u59cb\u5316\u5f02\u5e38,\u8bf7\u5148\u8c03\u7528init\u521d\u59cb\u5316");
		}
		String initStr = "";
		// A closed link's sender keeps the old queue and its stop marker, so it takes none of this
		// link's commands. A link still open from an earlier connect is closed first.
		IMChatManager.getInstance().setSendQueue(new ArrayBlockingQueue<String>(100));
		setClientNull();
		nettyclient = new NettyClient(host, port, new IMCallBack() {

			@Override
			public void callBackData(String msg) {
				MessageType type = null;
				JSONObject jsonobj = JSON.parseObject(msg);
				String cmd = jsonobj.getString("cmd");
				CBData data = new CBData();
				JSONArray array = jsonobj.getJSONArray("obj");

				// For p2p frames "obj" holds the body at 0, the send date at 2 and the uuid at 3.
				// The message is confirmed by uuid before p2pmsg is called. With p2pmsg null the
				// frame falls through to othermsg.
				if (("receive_message_p2p".equals(cmd)) && p2pmsg != null) {
					String msgbody = array.getString(0);
					String sendDate = array.getString(2);
					String uuid = array.getString(3);
					MessageBody messagebody = analysisBody(msgbody, uuid, sendDate);
					// the raw message is only passed on when the body could not be parsed
					data.setMsg(messagebody == null ? msg : null);
					data.setMsgBody(messagebody);
					// Type stays null for an unparsable body; otherwise analysisType parses the
					// body a second time to read its "type".
					data.setMsgType(messagebody == null ? type : analysisType(msgbody));
					IMChatManager.getInstance().confirmMsg(uuid);
					p2pmsg.callBackData(data, data.getMsgType());
				} else if (("receive_message_topic".equals(cmd)) && groupmsg != null) {
					String msgbody = array.getString(0);
					String groupName = array.getString(1);
					String sendDate = array.getString(3);
					String uuid = array.getString(4);
					MessageBody messagebody = analysisBody(msgbody, uuid, sendDate);
					if (messagebody != null)
						messagebody.setGroupName(groupName);
					data.setMsg(messagebody == null ? msg : null);
					data.setMsgBody(messagebody);
					data.setMsgType(messagebody == null ? type : analysisType(msgbody));
					IMChatManager.getInstance().confirmMsg(groupName, uuid);
					groupmsg.callBackData(data, data.getMsgType());
				} else if (("receive_notify_p2p".equals(cmd)) || ("receive_notify_topic".equals(cmd)) || ("resp_push_p2p".equals(cmd))) {
					System.out.println("\u63a8\u9001\u901a\u77e5" + msg);
					String msgbody = array.getString(0);
					// uuid and send date are the last two entries
					String uuid = array.getString(array.size() - 1); 
					String sendDate = array.getString(array.size() - 2);
					// A JSON object body must have type NOTIFY; any other type fails this cast. A body
					// that is not a JSON object reaches notify as the raw text with code 0.
					NotifyMessageBody messagebody = (NotifyMessageBody) analysisBody(msgbody, uuid, sendDate);
					data.setMsg(messagebody == null ? msg : null);
					data.setMsgBody(messagebody);
					data.setMsgType(messagebody == null ? type : analysisType(msgbody));

					// confirmNotify receives the command and the whole array, since the three
					// notify commands share this branch.
					IMChatManager.getInstance().confirmNotify(cmd, array);
					notify.callBackData(data, messagebody == null ? 0 : messagebody.getNotifyCode());
				} else if ("resp_logout".equals(cmd) && !"".equals(jsonobj.getString("msg"))) {
					// logged in from another place
					NotifyMessageBody messagebody = new NotifyMessageBody();
					messagebody.setNotifyCode(NotifyCode.OTHER_LOGIN);
					messagebody.setNotifyMsg(jsonobj.getString("msg"));
					data.setMsgBody(messagebody);
					data.setMsgType(MessageType.NOTIFY);
					System.out.println("\u4f60\u5728\u53e6\u5916\u4e00\u4e2a\u5730\u65b9\u767b\u9646...");
					notify.callBackData(data, messagebody.getNotifyCode());
				} else if ("network_error".equals(cmd) && getConnectState() != -2 && !"Failed to parse data.".equals(jsonobj.getString("msg"))) {
					NotifyMessageBody messagebody = new NotifyMessageBody();
					messagebody.setNotifyCode(NotifyCode.NETWORK_ERROR);
					messagebody.setNotifyMsg(jsonobj.getString("msg"));
					data.setMsgBody(messagebody);
					data.setMsgType(MessageType.NOTIFY);
					
					notify.callBackData(data, messagebody.getNotifyCode());
				} else {
					// Frames of any other command go there raw; if othermsg is null they are
					// dropped.
					if (othermsg != null) {
						data.setMsg(msg);
						othermsg.callBackData(data);
					}
				}
			}
		}, initStr);
		System.out.println("\u5f53\u524d\u901a\u9053\u7684HASHCODE:"+nettyclient.hashCode());
	}
	/*
	 * @description: connects through the gateway
	 */
	public void connect(IMCallBackP2P p2pmsg, IMCallBackGroup groupmsg, IMCallBackNotify notify, IMCallBackObj othermsg) throws Exception {
		connect(p2pmsg, groupmsg, notify, othermsg, this.timeout);
	}
	/*
	 * @description: connects through the gateway
	 */
	public void connect(IMCallBackP2P p2pmsg, IMCallBackGroup groupmsg, IMCallBackNotify notify, IMCallBackObj othermsg, IMCallBackMsg msg)
			throws Exception {
		connect(null, 0, p2pmsg, groupmsg, notify, othermsg, msg, this.timeout);
	}

	/*
	 * @description: connects through the gateway
	 */
	public void connect(IMCallBackP2P p2pmsg, IMCallBackGroup groupmsg, IMCallBackNotify notify, IMCallBackObj othermsg, IMCallBackMsg msg, int timeout)
			throws Exception {
		connect(null, 0, p2pmsg, groupmsg, notify, othermsg, msg, timeout);
	}
	public int getTimeOut(){
		return this.timeout;
	}
	

	/**
	 * Only text that starts with '{' and ends with '}' is parsed; anything else, including an
	 * empty string, gives null, which analysisBody treats as an unparsable body.
	 */
	private Map toMap(String msg) {
		if(!(msg.indexOf("{") == 0  && msg.charAt(msg.length()-1)=='}'))
			return null;
		return (Map) JSON.parse(msg);
	}

	private MessageType analysisType(String msgbody) {
		Map  map =(Map) JSON.parse(msgbody);
		String type = String.valueOf(map.get("type"));
		// A missing "type" becomes the string "null", and valueOf throws IllegalArgumentException
		// for that or any unknown name.
		return MessageType.valueOf(type);
	}

	private MessageBody analysisBody(String msgbody, String uuId, String sendDate) {
		Map  map = toMap(msgbody);
		if(map==null)
			return null;
		MessageBody body = new MessageBody();
		String type = String.valueOf(map.get("type"));
		// Unknown type names throw here; any constant without a case keeps the plain MessageBody
		// created above.
		switch (MessageType.valueOf(type)) {
		case TXT:
			body = new TextMessageBody();
			((TextMessageBody) body).setMessage(String.valueOf(map.get("message")));
			break;
		case IMAGE:
			// Width and height are parsed from their text form, so a missing key gives "null" and
			// a NumberFormatException.
			body = new ImageMessageBody();
			((ImageMessageBody) body).setImageUrl(String.valueOf(map.get("imageUrl")));
			((ImageMessageBody) body).setWidth(Integer.parseInt(""+map.get("width")));
			((ImageMessageBody) body).setHeight(Integer.parseInt(""+map.get("height")));
			((ImageMessageBody) body).setSizeKB(String.valueOf(map.get("sizeKB")));
			break;
		case VOICE:
			body = new VoiceMessageBody();
			((VoiceMessageBody) body).setVoiceUrl(String.valueOf(map.get("voiceUrl")));
			// voiceSec defaults to 0 when the key is absent.
			int voiceSec=0;
			if(map.containsKey("voiceSec")){
				voiceSec=Integer.parseInt(""+map.get("voiceSec"));
			}
			((VoiceMessageBody) body).setVoiceSec(voiceSec);
			break;
		case LOCATION:
			body = new LocationMessageBody();
			// This case returns before the shared fields below are set, so a location body carries
			// no uuid, type, date or users.
			return body;
		case NOTIFY:
			body = new NotifyMessageBody();
			((NotifyMessageBody) body).setNotifyCode(Integer.parseInt(""+map.get("notifyCode")));
			((NotifyMessageBody) body).setNotifyMsg(String.valueOf(map.get("notifyMsg")));
			break;
		// LABLE bodies are read the same way as TXT, as a TextMessageBody with the "message"
		// field.
		case LABLE:
			body = new TextMessageBody();
			((TextMessageBody) body).setMessage(String.valueOf(map.get("message")));
			break;
		default:
			break;
		}
		body.setUuId(uuId);
		body.setType(MessageType.valueOf(type));
		body.setSendDate(sendDate);
		// String.valueOf turns a missing user key into the text "null" rather than a null
		// reference.
		body.setToUser(String.valueOf(map.get("toUser")));
		body.setFromUser(String.valueOf(map.get("fromUser")));
		return body;
	}

	public IMCallBackMsg getBackmsg() {
		return backmsg;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public IMCallBackP2P getP2pmsg() {
		return p2pmsg;
	}

	public IMCallBackGroup getGroupmsg() {
		return groupmsg;
	}

	public IMCallBackNotify getNotify() {
		return notify;
	}

	public IMCallBackObj getOthermsg() {
		return othermsg;
	}

}
