/*
 * Links the chat app to the device connection. toLoginBeiDou opens it through BdDevice and
 * installs a callback that updates Global login state, broadcasts link changes and dispatches each
 * received frame by directive to acknowledgement handling, location parsing, card-binding checks
 * or new chat messages. Outgoing text, balance-query and card-binding requests register a
 * BeiDouRXACK under the frame's uuid; a matching RXACK frame or, for texts only, a 2-second timer
 * settles it. toLoginBeiDou must run first because every broadcast uses the contextWrapper it
 * stores, and isLinkOK gates all sending.
 */
package com.android.hbs.beibouchat.im.beidou;

import android.content.ContextWrapper;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.model.BeiDouInformation;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.im.model.Top_UpState;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.utils.BalanceUtil;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beibouchat.utils.GenerateMessageIDUtil;
import com.yolanda.cache.CacheManager;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BeiDouManager {

	/**
	 * Charset used to decode received content and uuids and to encode outgoing text and card
	 * numbers.
	 */
	public static final String CODING = "GBK";
	private boolean isLinkOK = false;
	public ContextWrapper contextWrapper;
	private BeiDouInformation beiDouInformation = null;
	Map<String, String> uuidMap = Collections
			.synchronizedMap(new HashMap<String, String>());
	// 用户ID后缀
	public static final String FWXM = "#bdxx";
	/**
	 * When true, each parsed location update is also broadcast.
	 */
	private boolean isShow = false;
	/**
	 * Pending requests keyed by uuid; the acknowledgement, the timeout and a failed send each
	 * remove the entry, and for the first two the removal result decides whether they report.
	 */
	private Map<String, BeiDouRXACK> beiDouRXACKList = Collections
			.synchronizedMap(new HashMap<String, BeiDouRXACK>());
	/**
	 * Timeout timers for sent texts, keyed like beiDouRXACKList so an acknowledgement can cancel
	 * its timer.
	 */
	private Map<String, Timer> mapTimer = Collections
			.synchronizedMap(new HashMap<String, Timer>());
	// 服务器ip
	public static String SERVER_IP = System.getProperty("beidou.terminal", "10.10.100.254");
	public static final int SERVER_PORT = 8899;
	public CacheManager cmanager = new CacheManager();

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean getBeiDouIsLinkOK() {
		return isLinkOK;
	}

	private static BeiDouManager beiDouManager = null;

	/**
	 * Creates the single instance on the first call.
	 */
	public static BeiDouManager getInstance() {
		if (beiDouManager == null) {
			beiDouManager = new BeiDouManager();
		}
		return beiDouManager;
	}

	private BeiDouManager() {
	};

	/**
	 * Sends the link state as an int extra; Success sends 8 and Fail sends 1.
	 */
	private void broadcastLinkState(int state) {

		Intent intent = new Intent();
		intent.setAction("com.android.hbs.beidouchat.action.LINKE_STATE");
		intent.putExtra("linke_state_parameter", state);
		contextWrapper.sendBroadcast(intent);
	}

	public void toLoginBeiDou(final ContextWrapper contextWrapper) {
		this.contextWrapper = contextWrapper;
		// If a connection is already pending or live, BdDevice.Connect answers this new callback
		// with Success straight away.
		BdDevice.Connect(SERVER_IP, SERVER_PORT, 5, new ConnectCallBack() {

			@Override
			public void Success() {

				// isLinkOK set here gates every send method and getBeiDouInformation.
				isLinkOK = true;
				Global.getInstance().setIsBeiDouLogin(true);
				Global.getInstance().setShowPromptBinding(false);
				Global.getInstance().setIsLogin(false);
				broadcastLinkState(8);

				System.out.println("=========Success============");

			}

			@Override
			public void Fail() {
				Global.getInstance().setLink(false);
				Global.getInstance().setIsBeiDouLogin(false);
				broadcastLinkState(1);
				System.out.println("=========connect_fail============");
			}

			@Override
			public void Read(DeviceProtocolModel dpm) {
				// 接收数据
				System.out.println(new String(dpm.directive));
				// The 6-byte directive is compared as text against the BeidouConst names, so the
				// bytes of "$TXMSG" select the message branch; unknown directives fall through
				// with no effect.
				switch (new String(dpm.directive)) {
				case BeidouConst.RXACK:
					// Only acknowledgements addressed to our own id are handled.
					if (dpm.myId == getLoginUserId()) {
						String uuid = new String(dpm.uuid);
						BeiDouRXACK beiDouRXACK = beiDouRXACKList.get(uuid);
						// remove claims the entry, so the timeout cannot answer it too.
						if (beiDouRXACK != null && dpm.content != null
								&& dpm.content.length > 0 && beiDouRXACKList.remove(uuid) != null) {
							// Masking turns the signed byte into 0-255: 0x05 gives 5 minutes,
							// while 0xFF gives 255, which reports the send queue as full instead.
							int minutes = dpm.content[0] & 0xff;
							if (minutes == 255)
								beiDouRXACK.errorBeiDouRXACK("已经超出待发最大值，请等下发送！");
							else
								beiDouRXACK.okBeiDouRXACK("你的消息大概于"
										+ String.valueOf(minutes) + "分钟后发出");
							removeTimer(uuid);
						}

					}
					break;
				case BeidouConst.TXACK:// 未知

					break;
				case BeidouConst.BDRMC:// 位移信息
					try {

						setBeiDouInformation(new String(dpm.content, CODING));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				case BeidouConst.BDSTU:
					try {
						checkCardBinding(new String(dpm.content, CODING));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				// A text is handled only when its otherSideId is our own id, and the receipt is
				// sent before the message is shown.
				case BeidouConst.TXMSG:
					// 接收到短信
					try {
						// 表明 这条短信是发给我的
						if (dpm.otherSideId == getLoginUserId()) {

							// Shown and acknowledged only when isFirstSeen accepts this uuid.
							String uuid = new String(dpm.uuid, CODING);
							// 是否不重复
							if (ConversationManager.getInstance()
									.isFirstSeen(uuid)) {
								// 响应客户端，表明你电话收到消息
								confirmReceipt(dpm.uuid);
								// 显示数据
								showData(dpm);
							}
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				case BeidouConst.BDBYE:
					if (dpm.myId == getLoginUserId()) {
						confirmReceipt(dpm.uuid);
						// Setting myId to 1 makes showData file the notice under "1#bdxx", the
						// same id as Constants.XINXIN_ASSISTANT; confirmReceipt has already used
						// the frame's uuid.
						dpm.myId = 1;
						dpm.otherSideId = getLoginUserId();
						try {
							String content = new String(dpm.content, CODING);
							String[] fields = content.split(":");
							// Content must hold five colon-separated fields: time, balance,
							// amount, result code and kind, with the time also serving as the
							// duplicate key. Kind "2" is a top-up, where result "1" gives the
							// success text and any other code is named by Top_UpState; other kinds
							// produce a plain balance reply.
							if (fields.length == 5) {
								if (ConversationManager.getInstance()
										.isFirstSeen(fields[0])) {
									String balance = BalanceUtil
											.convertDouble(fields[1]);
									String date = DateUtils
											.getTimeToStrDate(fields[0]);
									String showContent = "";
									if (fields[4].equals("2")) {
										if (fields[3].equals("1"))
											showContent = "您在" + date
													+ "成功充值" + fields[2]
													+ "元,当前余额" + balance
													+ "元,非常感谢您使用心信！";
										else {
											showContent = "您在"
													+ date
													+ ","
													+ Top_UpState
															.getName(Integer
																	.parseInt(fields[3]));
											// 充值未成功时不更新余额
											showData(dpm, showContent);
											break;
										}
									} else {
										showContent = "查询成功,您的账户余额为:"
												+ balance + "元\n收到日期:"
												+ date;
									}
									showData(dpm, showContent);
									String savedTime = Global.getInstance()
											.getUserInfo().getTime();
									// Stored balance changes only when no time is saved or fields[0]
									// is numerically newer.
									if (savedTime == null
											|| Long.parseLong(fields[0]) > Long
													.parseLong(savedTime)) {
										// fields[0] is stored with the balance, so it becomes the
										// savedTime that later frames are compared against.
										BalanceUtil.getInstance()
												.updateStorageBalance(balance,
														fields[0]);
										BalanceUtil.getInstance()
												.deleteCache();
									}
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}
					break;
				case BeidouConst.BDRAD:
					if (dpm.myId == getLoginUserId()) {
						confirmReceipt(dpm.uuid);
						// As with balance frames, the notice goes to the conversation with id 1.
						dpm.myId = 1;
						dpm.otherSideId = getLoginUserId();
						try {
							String content = new String(dpm.content, CODING);
							String[] fields = content.split(":");
							// Only fields[0], the card number, is used; the date shown is the
							// local receive date, not one carried in the frame.
							String showContent = "绑定卡号:" + fields[0] + "成功,欢迎使用北斗心信."
									+ "\n收到日期:" + DateUtils.getDateStr();
							showData(dpm, showContent);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}
					break;
				}

			}

		});
	}

	/**
	 * Runs on each status frame. When the assignment flag is 2, it first resets the flag, stores
	 * the reported card as the user's id and persists the user info as JSON. Until the prompt is
	 * marked shown, a matching card marks it, and a different card is broadcast so the user can be
	 * asked to bind it.
	 */
	private void checkCardBinding(String card) {
		if (Global.getInstance().getBeidouCardIsAssignedValue() == 2) {
			// 赋值成功
			Global.getInstance().setBeidouCardIsAssignedValue(0);
			Global.getInstance().getUserInfo().setBeidouId(card);
			CacheManager cmanager = new CacheManager();
			cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null,
					JSON.toJSONString(Global.getInstance().getUserInfo()));
		}

		if (Global.getInstance().isShowPromptBinding()) {

		} else {

			// 提示是否绑定服务卡短信
			if (Global.getInstance().getUserInfo().getBeidouId().equals(card)) {
				Global.getInstance().setShowPromptBinding(true);
			} else {
				Intent intent = new Intent();
				intent.setAction("com.android.hbs.beidouchat.action.WHETHER_THE_BINGDING_BEIDOU_CARD");
				intent.putExtra(
						"WHETHER_THE_BINGDING_BEIDOU_CARD_PARANETER",
						card);
				contextWrapper.sendBroadcast(intent);
			}
		}

	}

	/**
	 * Splits on commas: index 0 time, 1 status ("A" means true), 2-3 north-south value, 4-5 east
	 * value, 6 speed, 7 heading, 8 date. Missing fields fall back to zero strings, so a 4-field
	 * sentence sets status, time and north-south but leaves east "0", speed "0节", heading "0°" and
	 * date "0". The date is kept only when there are exactly 9 fields.
	 */
	private void setBeiDouInformation(String str) {
		if (str != null) {
			if (beiDouInformation == null) {
				beiDouInformation = new BeiDouInformation();
			}
			String[] fields = str.split(",");
			if (fields.length > 1) {
				beiDouInformation.setStatus(fields[1].equals("A"));
				beiDouInformation.setTime(beiDouInformation
						.getTime(fields[0]));
			} else {
				beiDouInformation.setStatus(false);
			}

			if (fields.length > 3) {
				beiDouInformation.setLocationNS(beiDouInformation
						.getLocation(fields[2]) + " " + fields[3]);
			} else {
				beiDouInformation.setLocationNS("0");
			}
			if (fields.length > 5) {
				beiDouInformation.setLocationE(beiDouInformation
						.getLocation(fields[4]) + " " + fields[5]);
			} else {
				beiDouInformation.setLocationE("0");
			}
			if (fields.length > 6) {
				beiDouInformation.setSpeed(fields[6] + "节");
			} else {
				beiDouInformation.setSpeed("0节");
			}
			if (fields.length > 7) {
				beiDouInformation.setAzimuth(fields[7] + "°");
			} else {
				beiDouInformation.setAzimuth("0°");
			}
			if (fields.length == 9) {
				beiDouInformation.setDate(beiDouInformation
						.getDate(fields[8]));
			} else {
				beiDouInformation.setDate("0");
			}

			if (isShow) {
				Intent intent = new Intent();
				intent.setAction("com.android.hbs.beidouchat.action.LOCATION");
				contextWrapper.sendBroadcast(intent);
			}

		}
	}

	/**
	 * Returns null while the link is down, even if an older fix is cached.
	 */
	public BeiDouInformation getBeiDouInformation() {
		return (beiDouInformation != null && isLinkOK) ? beiDouInformation
				: null;

	}

	private void showData(DeviceProtocolModel dpm) {
		String content;
		try {
			content = new String(dpm.content, CODING);
			showData(dpm, content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Files the text under the sender id with the suffix appended, so myId 123 becomes "123#bdxx".
	 * That string keys the conversation, the unread count and the broadcast extra, and otherSideId
	 * becomes the message's user name.
	 */
	private void showData(DeviceProtocolModel dpm, String content) {
		// 显示消息到聊天界面
		String from = addUserID(dpm.myId);
		IMMessage msg = IMMessage.createReceiveMessage(IMMessage.Type.TXT,
				GenerateMessageIDUtil.codeGenerate());
		msg.setIsBeidou(true);
		msg.setChatType(IMMessage.ChatType.Chat);
		msg.addBody(new TextMessageBody(content));
		msg.setReceipt(from);
		msg.setMsgTime(DateUtils.getDateLong());
		msg.setUserName(addUserID(dpm.otherSideId));
		// 消息内容存储到数据库
		ConversationManager.getInstance().getConversation(from)
				.addMessage(msg);
		// 未读消息加1
		ConversationManager.getInstance().addUnreadMsgCount(from, 1);
		// 通过广播通知显示
		Intent intent = new Intent();
		intent.setAction("com.android.hbs.beidouchat.action.MESSAGE_NOTIFY");
		intent.putExtra("PARANETER", from);
		contextWrapper.sendBroadcast(intent);
	}

	/**
	 * Sends an RXACK that carries only our id, with no uuid or content.
	 */
	private void sendPing() {
		if (isLinkOK) {
			DeviceProtocolModel dpm = new DeviceProtocolModel();
			dpm.directive = BeidouConst.RXACK.getBytes();
			dpm.myId = getLoginUserId();
			BdDevice.Send(dpm);
		}
	}

	/**
	 * Acknowledges a received frame by echoing its uuid together with our own id.
	 */
	private void confirmReceipt(byte[] uuid) {
		if (isLinkOK) {
			DeviceProtocolModel dpm = new DeviceProtocolModel();
			dpm.directive = BeidouConst.RXACK.getBytes();
			dpm.myId = getLoginUserId();
			dpm.uuid = uuid;
			BdDevice.Send(dpm);
		}
	}

	/**
	 * The callback and its 2-second timer are registered before sending, so they are already in
	 * place when an acknowledgement can arrive. While the link is down nothing happens, and no
	 * error callback fires.
	 */
	public void sendBeiDouText(IMMessage message, BeiDouRXACK beiDouRXACK) {
		if (isLinkOK) {
			beiDouRXACKList.put(message.getMsgId(), beiDouRXACK);
			rxackTimeout(message.getMsgId());
			DeviceProtocolModel dpm = new DeviceProtocolModel();
			dpm.directive = BeidouConst.TXMSG.getBytes();
			dpm.uuid = message.getMsgId().getBytes();
			// User names carry the suffix, and subUserID strips it, so "42#bdxx" becomes 42.
			dpm.myId = subUserID(message.getUserName());
			dpm.otherSideId = subUserID(message.getToChatUsername());
			try {
				dpm.content = ((TextMessageBody) message.getBody()).getMessage()
						.getBytes(CODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A failed send settles the request at once with an empty error message.
			if (!BdDevice.Send(dpm)) {
				removeMessage(message, beiDouRXACK);
			}
		}
	}

	private void removeMessage(IMMessage message, BeiDouRXACK beiDouRXACK) {
		beiDouRXACK.errorBeiDouRXACK("");
		removeTimer(message.getMsgId());
		beiDouRXACKList.remove(message.getMsgId());

	}

	/**
	 * Unlike texts, balance queries get no timeout timer, so the entry leaves beiDouRXACKList only
	 * on an acknowledgement or a failed send.
	 */
	public void queryBalance(BeiDouRXACK beiDouRXACK) {
		if (isLinkOK) {
			String uuid = GenerateMessageIDUtil.codeGenerate();
			beiDouRXACKList.put(uuid, beiDouRXACK);
			DeviceProtocolModel dpm = new DeviceProtocolModel();
			dpm.directive = BeidouConst.BDTYE.getBytes();
			dpm.myId = getLoginUserId();
			dpm.uuid = uuid.getBytes();
			try {
				sendTheMessage(dpm, new String(dpm.uuid, "GB2312"),
						beiDouRXACK);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes by the given uuid string, so callers must pass the same key they registered.
	 */
	private void sendTheMessage(DeviceProtocolModel dpm, String uuid,
			BeiDouRXACK beiDouRXACK) {
		if (!BdDevice.Send(dpm)) {
			beiDouRXACK.errorBeiDouRXACK("");
			beiDouRXACKList.remove(uuid);
		}
	}

	/**
	 * The card number is encoded with CODING, and, as with balance queries, no timeout timer is
	 * started.
	 */
	public void BindingNumber(String number, BeiDouRXACK beiDouRXACK) {
		if (isLinkOK) {
			String uuid = GenerateMessageIDUtil.codeGenerate();
			beiDouRXACKList.put(uuid, beiDouRXACK);
			DeviceProtocolModel dpm = new DeviceProtocolModel();
			dpm.directive = BeidouConst.BDCAD.getBytes();
			dpm.myId = getLoginUserId();
			dpm.uuid = uuid.getBytes();
			try {
				dpm.content = number.getBytes(CODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sendTheMessage(dpm, uuid, beiDouRXACK);
		}
	}

	/**
	 * replaceAll removes every occurrence of the suffix before parsing, and a non-numeric
	 * remainder makes Integer.parseInt throw NumberFormatException.
	 */
	private int subUserID(String userid) {
		return Integer.parseInt(userid.replaceAll(FWXM, ""));
	}

	private String addUserID(int userid) {
		StringBuffer sb = new StringBuffer(String.valueOf(userid));
		sb.append(FWXM);
		return sb.toString();
	}

	/**
	 * The login id with its suffix stripped, compared against frame ids to decide whether a frame
	 * belongs to this user.
	 */
	private int getLoginUserId() {
		return subUserID(Global.getInstance().getUserInfo().getId());
	}

	public interface BeiDouRXACK {
		void okBeiDouRXACK(String data);

		void errorBeiDouRXACK(String data);
	}

	/**
	 * Each pending text gets its own Timer; after 2000 ms the task claims the entry and reports
	 * "超时" unless the acknowledgement already removed it, then cancels and drops its timer.
	 */
	private void rxackTimeout(final String uuid) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				BeiDouRXACK beiDouRXACK = beiDouRXACKList.remove(uuid);
				if (beiDouRXACK != null) {
					beiDouRXACK.errorBeiDouRXACK("超时");
				}
				removeTimer(uuid);
			}
		}, 2000L);
		mapTimer.put(uuid, timer);

	}

	/**
	 * Cancelling stops the Timer's thread and discards any task that has not yet run.
	 */
	private void removeTimer(String uuid) {
		Timer timer = mapTimer.get(uuid);
		if (timer != null) {
			timer.cancel();
			mapTimer.remove(uuid);
		}
	}

	/**
	 * Closing through BdDevice also drops the callback, so frames arriving afterwards are not
	 * dispatched here.
	 */
	public void logOut() {
		isLinkOK = false;
		Global.getInstance().setIsBeiDouLogin(false);
		BdDevice.deviceChannelClose();
	}

}
