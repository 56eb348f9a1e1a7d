/*
 * Keeps the app linked to the IM server and turns what that server pushes into app state and
 * broadcasts. MyReceiver, registered in onCreate, handles connectivity changes and the app's
 * reconnect action. With a network, it closes the old channel and BeiDou session, then either logs
 * in to BeiDou (Wi-Fi that answers a ping) or runs imLogin on the shared thread pool. Without one,
 * it closes both and broadcasts a link state. imLogin connects IMChat with the P2P, notify and
 * send-update callbacks, then logs in by token. The shared Global link flag gates reconnects: the
 * receiver only relinks while it is false, and failed logins and server notices set it back to
 * false.
 */
package com.android.hbs.beibouchat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.Application;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.callback.CallBackSendUpdata;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.Top_UpState;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.manager.WhetherFriendsOnline;
import com.android.hbs.beibouchat.my.model.BlackListInfo;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.utils.BalanceUtil;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beibouchat.utils.GenerateMessageIDUtil;
import com.android.hbs.beibouchat.utils.PathUtil;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.briverel.callbacnk.IMCallBackFriend;
import org.briverel.callbacnk.IMCallBackLogin;
import org.briverel.callbacnk.IMCallBackMsg;
import org.briverel.callbacnk.IMCallBackNotify;
import org.briverel.callbacnk.IMCallBackP2P;
import org.briverel.entity.CBData;
import org.briverel.entity.FriendEntity;
import org.briverel.entity.ImageMessageBody;
import org.briverel.entity.MessageType;
import org.briverel.entity.NotifyMessageBody;
import org.briverel.entity.TextMessageBody;
import org.briverel.entity.VoiceMessageBody;
import org.briverel.imchat.IMChat;
import org.briverel.imchat.IMChatManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service后台服务类 负责IM登录、接收消息和网络状态监听
 */
public class MyService extends Service {
    /**
     * Created and registered in onCreate, then unregistered and cleared in onDestroy.
     */
    private MyReceiver receiver;

    /**
     * Listens both for connectivity changes and for the app's own LINKE_TO_IM action, so other
     * components can force the same reconnect check without a real network change, and for the
     * friends' status ask.
     */
    @Override
    public void onCreate() {
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        // LINKE_STATE is also the action broadcastLinkState sends, so this receiver hears its own
        // state broadcasts; onReceive tells them apart from a status ask by the
        // linke_state_parameter extra.
        filter.addAction("com.android.hbs.beidouchat.action.LINKE_TO_IM");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.android.hbs.beidouchat.action.LINKE_STATE");
        registerReceiver(receiver, filter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.v("我的服务的方法……onDestroy");
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // service.
        unregisterReceiver(receiver);
        receiver = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("onStartCommand");
        return super.onStartCommand(intent, 3, startId);
    }

    /**
     * 发送Service的状态广播
     * @param state 状态标志
     */
    private void broadcastLinkState(int state) {
        // Every state broadcast carries linke_state_parameter, which is what lets MyReceiver
        // ignore these intents when they come back to it on the same action.
        Intent intent = new Intent();
        intent.setAction("com.android.hbs.beidouchat.action.LINKE_STATE");
        intent.putExtra("linke_state_parameter", state);
        sendBroadcast(intent);
    }

    /**
     * ping固定地址，判断其是否可达
     * @param context 上下文
     * @return 是否可达
     */
    public static boolean isNetworkAvailable(Context context) {
        // Runs the system ping once (-c 1) against the BeiDou server address with a one-second
        // deadline (-w 1); ping exits with 0 only when a reply came back. status starts at 1, so a
        // failed exec or an interrupted wait counts as unreachable. The calling thread waits for
        // the process, up to about a second.
        Runtime runtime = Runtime.getRuntime();
        int status = 1;
        String host = BeiDouManager.SERVER_IP;
        try {
            Process p = runtime.exec("ping -c 1 -w 1 " + host);
            status = p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return status == 0;
    }

    /**
     * IM登录，连接IM服务器
     */
    public void imLogin() {

        // The connect and login work runs on the shared pool, so the caller (MyReceiver.onReceive)
        // returns at once.
        TheTotalThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // When no login info is cached, nothing happens: no state is broadcast and the
                // link flag stays true as MyReceiver set it, so later connectivity broadcasts do
                // not retry until something sets it false.
                CacheManager cmanager = new CacheManager();
                String userInfo = cmanager.get(GlobalConstant.LOGIN_USER_INFO, null);
                if (userInfo != null) {
                    try {
                        // A JSON parse failure here, like any exception from connect or login,
                        // lands in the catch below, which broadcasts state 1 and clears the link
                        // flag.
                        UserInfo userinfo = JSON.parseObject(userInfo, UserInfo.class);
                        // 连接并登录IMChat服务器
                        IMChat.getInstance().connect(new CallBackP2P(), null, new CallBackNotify(), null,
                                new IMCallBackMsg() {

                                    @Override
                                    public void callBackData(String msgid, CBData cbData) {
                                        // Results for sent messages are passed on by message id to
                                        // CallBackSendUpdata.
                                        CallBackSendUpdata.getInstance().updateMessage(msgid, cbData);
                                    }
                                }, 6000);
                        // Logs in with the cached user's id and IM token after connect has
                        // returned on this same pool thread; the outcome arrives in the callback.
                        IMChatManager.getInstance().loginToken(userinfo.getId(), userinfo.getIMToken(),
                                new IMCallBackLogin() {

                                    @Override
                                    public void callBackData(CBData msg, boolean status) {
                                        // A plain failure sets the link flag to false, so the next
                                        // connectivity broadcast tries again, because MyReceiver
                                        // only reconnects while the flag is false. The "Failed to
                                        // parse data." case broadcasts 6 and leaves the flag as it
                                        // is.
                                        if (status) {
                                            broadcastLinkState(0);
                                        } else {
                                            if (msg.getMsg().equals("Failed to parse data.")) {
                                                broadcastLinkState(6);
                                            } else {
                                                // 通信失败，设置链接状态修改为false
                                                broadcastLinkState(1);
                                                Global.getInstance().setLink(false);
                                            }
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        // The catch has the same effect as a plain login failure, so the next
                        // connectivity broadcast or LINKE_TO_IM tries again.
                        e.printStackTrace();
                        broadcastLinkState(1);
                        Global.getInstance().setLink(false);
                    }

                }

            }
        });

    }

    /**
     * 通知回调方法，处理IM服务器发送Service状态通知和好友上下线通知
     */
    public class CallBackNotify implements IMCallBackNotify {
        /**
         * The private constructor still lets MyService create it, as imLogin does.
         */
        private CallBackNotify() {}

        /**
         * Every code ends in sendBroadcast; for a code outside the four cases the intent goes out
         * with no action set.
         */
        @Override
        public void callBackData(CBData cbData, int code) {
            // The log line tolerates a null body; the friend cases use the notify message as the
            // friend's user id.
            NotifyMessageBody notifyBody = (NotifyMessageBody) cbData.getMsgBody();
            Intent intent = new Intent();
            System.out.println("CallBackNotify```````````````````````````````" + code +
                    "````````````````````````````````````" + (notifyBody == null ? null : notifyBody.getNotifyMsg()));
            switch (code) {
                // Broadcasts state 5 but leaves the link flag as it is.
                case 100:
                    intent.setAction("com.android.hbs.beidouchat.action.LINKE_STATE");
                    intent.putExtra("linke_state_parameter", 5);
                    break;
                case 101:
                    // the link is down (after a notice 100 too, as the server closes it): a retry relinks
                    Global.getInstance().setLink(false);
                    intent.setAction("com.android.hbs.beidouchat.action.LINKE_STATE");
                    intent.putExtra("linke_state_parameter", 3);
                    break;
                // 好友上线通知
                case 6000:
                    // The status is stored in WhetherFriendsOnline before broadcasting, so
                    // receivers of FRIENDS_OFFLINE read the updated state. Both friend codes use
                    // the same action and are told apart by the status extra.
                    WhetherFriendsOnline.getInstance().addFriendsStatus(notifyBody.getNotifyMsg(), true);
                    // 发送是否好友上线广播
                    intent.setAction("com.android.hbs.beidouchat.action.FRIENDS_OFFLINE");
                    intent.putExtra("status", 6000);
                    intent.putExtra("userId", notifyBody.getNotifyMsg());
                    break;
                // 好友下线通知
                case 6001:
                    WhetherFriendsOnline.getInstance().addFriendsStatus(notifyBody.getNotifyMsg(), false);
                    // 发送是否好友上线广播
                    intent.setAction("com.android.hbs.beidouchat.action.FRIENDS_OFFLINE");
                    intent.putExtra("status", 6001);
                    intent.putExtra("userId", notifyBody.getNotifyMsg());
                    break;
            }
            sendBroadcast(intent);
        }

    }

    /**
     * IM消息回调方法，处理接收的消息
     */
    public class CallBackP2P implements IMCallBackP2P {

        /**
         * For each supported type the message is dropped if isFirstSeen rejects its uuid or its
         * sender is on the blacklist; otherwise an IMMessage is built. The shared tail then adds
         * it to the sender's conversation, raises that sender's unread count by one, broadcasts
         * MESSAGE_NOTIFY with the sender id and posts a notification. A null type or any other
         * type returns with no effect.
         */
        @Override
        public void callBackData(CBData msg, MessageType type) {
            System.out.println("——————————————————————————————————————————————————————————接收消息_:" + type + "是否接受通知");
            if (type != null) {
                IMMessage message = null;
                // Each case sets fromUser; it is the key for the conversation, the unread count
                // and the MESSAGE_NOTIFY extra.
                String fromUser = "";
                Intent intent = new Intent();
                switch (type) {
                    case TXT:
                        TextMessageBody txtbody = (TextMessageBody) msg.getMsgBody();
                        if (ConversationManager.getInstance().isFirstSeen(txtbody.getUuId())) {
                            message = IMMessage.createReceiveMessage(IMMessage.Type.TXT, txtbody.getUuId());
                            fromUser = txtbody.getFromUser();
                            if (!isBlack(fromUser)) {
                                String textMessage = txtbody.getMessage();
                                // Text from an id starting with the server IM id carries a JSON
                                // payload with type, text and userId. userId replaces the sender,
                                // so the message is filed under that user's conversation.
                                // NO_BDCARD and NO_SELFMONEY are only broadcast as
                                // BEI_DOU_MESSAGE_NOTIFY and return before anything is stored.
                                if (fromUser.startsWith(Global.getInstance().getServerIMID())) {
                                    String content = txtbody.getMessage();
                                    try {
                                        // If the content is not valid JSON, the catch leaves the
                                        // raw text and the server sender in place and the message
                                        // is stored as ordinary text.
                                        JSONObject obj = new JSONObject(content);
                                        textMessage = obj.getString("type");
                                        String txtType = textMessage;
                                        textMessage = obj.getString("text");
                                        fromUser = obj.getString("userId");
                                        if ("NO_BDCARD".equals(txtType)) {
                                            intent.setAction("com.android.hbs.beidouchat.action.BEI_DOU_MESSAGE_NOTIFY");
                                            intent.putExtra("text", textMessage);
                                            intent.putExtra("userId", fromUser);
                                            sendBroadcast(intent);
                                            return;
                                        } else if ("NO_SELFMONEY".equals(txtType)) {
                                            intent.setAction("com.android.hbs.beidouchat.action.BEI_DOU_MESSAGE_NOTIFY");
                                            intent.putExtra("text", textMessage);
                                            intent.putExtra("userId", fromUser);
                                            sendBroadcast(intent);
                                            return;
                                        } else if ("PREPAID_CALLBACK".equals(txtType)) {
                                            // The text is colon-separated: [0] a numeric time, [1]
                                            // the balance, [2] the amount, [3] a result code, [4]
                                            // the kind. With [4] "2" and [3] "1", e.g.
                                            // "T:B:10:1:2", it builds the success text for amount
                                            // 10. Any other [3] is named through Top_UpState and
                                            // blocks the balance update. Any other [4] builds the
                                            // balance query text. Each of these messages is filed
                                            // under the fixed id "1#bdxx".
                                            String[] strs = textMessage.split(":");
                                            String date = DateUtils.getTimeToStrDate(strs[0]);
                                            fromUser = "1#bdxx";
                                            String balance = BalanceUtil.convertDouble(strs[1]);
                                            String time = Global.getInstance().getUserInfo().getTime();
                                            boolean updateBalance = true;
                                            if (strs[4].equals("2")) {// 充值结果
                                                if (strs[3].equals("1")) {// 成功
                                                    textMessage = "您在" + date + "成功充值" + strs[2]
                                                            + "元,当前余额" + balance + "元,非常感谢您使用心信！";
                                                } else {// 失败
                                                    updateBalance = false;
                                                    textMessage = "您在" + date + "," + Top_UpState.getName(Integer.parseInt(strs[3]));
                                                }
                                            } else {// 查询成功
                                                textMessage = "查询成功,您的账户余额为:" + balance + "元" + "\n收到日期:" + date;
                                            }
                                            // The balance is stored only when the user has a
                                            // stored time, this callback's time is later and the
                                            // result was not a failed top-up. With a stored time
                                            // of 100, a callback time of 90 leaves the balance
                                            // alone, so an older callback cannot overwrite a newer
                                            // balance.
                                            if (time != null && (Long.parseLong(strs[0]) > Long.parseLong(time)&& updateBalance)) {
                                                BalanceUtil.getInstance().updateStorageBalance(
                                                        balance, strs[0]);
                                                BalanceUtil.getInstance().deleteCache();
                                            }
                                            System.out.println(Global.getInstance().getUserInfo().getBalance());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Receipt holds the sender, or the payload's userId for server
                                // messages, and userName the recipient. Text messages take the
                                // local receive time, whereas image and voice messages use the
                                // sender's send date.
                                message.setChatType(IMMessage.ChatType.Chat);
                                message.addBody(new com.android.hbs.beibouchat.im.model.TextMessageBody(textMessage));
                                message.setReceipt(fromUser);
                                message.setMsgTime(DateUtils.getDateLong());
                                message.setUserName(txtbody.getToUser());
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                        break;

                    case IMAGE:
                        ImageMessageBody imgbody = (ImageMessageBody) msg.getMsgBody();
                        if (ConversationManager.getInstance().isFirstSeen(imgbody.getUuId())) {
                            message = IMMessage.createReceiveMessage(IMMessage.Type.IMAGE, imgbody.getUuId());
                            if (!isBlack(imgbody.getFromUser())) {
                                // The full-size URL is the thumbnail URL with "_100X_" removed,
                                // e.g. "a_100X_.jpg" becomes "a.jpg"; the original URL is passed
                                // as well, with the width and height.
                                message.addBody(new com.android.hbs.beibouchat.im.model.ImageMessageBody(
                                        DateUtils.getDateLong(), imgbody.getImageUrl().replaceAll("_100X_", ""),
                                        imgbody.getImageUrl(), imgbody.getWidth(), imgbody.getHeight()));
                                System.out.println(imgbody.getImageUrl());
                                message.setChatType(IMMessage.ChatType.Chat);
                                message.setReceipt(imgbody.getFromUser());
                                message.setMsgTime(imgbody.getSendDate());
                                message.setUserName(imgbody.getToUser());
                                fromUser = imgbody.getFromUser();

                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                        break;

                    case VOICE:
                        VoiceMessageBody voicebody = (VoiceMessageBody) msg.getMsgBody();
                        // Unlike text and image, the message is created before the duplicate
                        // check; a repeated uuid still returns without storing it.
                        message = IMMessage.createReceiveMessage(IMMessage.Type.VOICE, voicebody.getUuId());
                        if (ConversationManager.getInstance().isFirstSeen(voicebody.getUuId())) {
                            if (!isBlack(voicebody.getFromUser())) {
                                // The voice file goes under the voice directory in a folder named
                                // by the md5 of the sender id, with a generated file name. The
                                // message is marked INPROGRESS with acked "0", which the text and
                                // image cases do not set.
                                String path = PathUtil.getInstance().getVoicePath() + "/"
                                        + GenerateMessageIDUtil.md5(voicebody.getFromUser());
                                com.android.hbs.beibouchat.im.model.VoiceMessageBody voiceMessageBody =
                                        new com.android.hbs.beibouchat.im.model.VoiceMessageBody(
                                                GenerateMessageIDUtil.voiceFileName(),
                                                voicebody.getVoiceUrl(), path, voicebody.getVoiceSec());
                                message.addBody(voiceMessageBody);
                                message.setStatus(IMMessage.Status.INPROGRESS.toString());
                                message.setAcked("0");
                                message.setChatType(IMMessage.ChatType.Chat);
                                message.setReceipt(voicebody.getFromUser());
                                message.setMsgTime(voicebody.getSendDate());
                                message.setUserName(voicebody.getToUser());
                                fromUser = voicebody.getFromUser();
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                        break;
                    default:
                        return;
                }

                // For top-up callbacks fromUser is "1#bdxx", so they all share one conversation.
                IMConversation sConversation = ConversationManager.getInstance()
                        .getConversation(fromUser);
                // 添加消息到会话
                sConversation.addMessage(message);
                // 更新消息未读数
                ConversationManager.getInstance().addUnreadMsgCount(fromUser, 1);

                intent.setAction("com.android.hbs.beidouchat.action.MESSAGE_NOTIFY");
                intent.putExtra("PARANETER", fromUser);
                sendBroadcast(intent);

                // The notifier runs last, after the message is stored and MESSAGE_NOTIFY is sent.
                Application.getInstance().getHbsNotifier().onNewMsg(message);

            }
        }

        // 判断消息发送人是否在黑名单中
        private boolean isBlack(String userid) {
            // Any entry in the blacklist map under this user id counts as blocked.
            BlackListInfo black = FriendsListManager.getInstance().getBlackList().get(userid);
            if (black != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Answers WhetherFriendsOnline's ask (a LINKE_STATE with no state): the IM server's friend
     * list names the friends who are online. Unanswered while IM is not linked, so it is asked
     * again.
     */
    private void queryFriendsStatus() {
        TheTotalThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                IMChatManager.getInstance().getFriends(new IMCallBackFriend() {
                    @Override
                    public void callBackData(List<FriendEntity> fes) {
                        // Only friends in the server's list get an entry, each marked true;
                        // offline friends get none.
                        Map<String, Boolean> online = new HashMap<String, Boolean>();
                        for (FriendEntity friend : fes) {
                            online.put(friend.getClientId(), true);
                        }
                        WhetherFriendsOnline.getInstance().addAllFriendsStatus(online);
                        // The query flag is set only after the statuses are stored, so whoever
                        // sees it true also sees the new statuses.
                        WhetherFriendsOnline.getInstance().setQuery(true);
                        sendBroadcast(new Intent("com.android.hbs.beidouchat.action.FRIENDS_UPDATA"));
                    }

                    @Override
                    public void callBackError(boolean res, String id) {
                    }
                });
            }
        });
    }

    /**
     * 网络状态监听
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A real connectivity change and the app's LINKE_TO_IM action take the same path, so
            // other components can force this check.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())
                    || "com.android.hbs.beidouchat.action.LINKE_TO_IM".equals(intent.getAction())) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // The Wi-Fi state decides below between BeiDou and IM login; the active network
                // decides whether any link is attempted.
                NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo activeInfo = manager.getActiveNetworkInfo();

                // Before Global reports init, these broadcasts are ignored.
                if (Global.getInstance().isInit()) {
                    if (activeInfo != null) {
                        // The flag is set true before any login starts, so further broadcasts
                        // while login runs do not start a second one.
                        if (!Global.getInstance().isLink()) {
                            Global.getInstance().setLink(true);
                            System.out.println("```````````````````有网`````````````````");
                            // The old IM channel and the BeiDou session are both closed before
                            // relinking, so only the path chosen below stays open.
                            IMChatManager.getInstance().closeChannel();
                            System.out.println("```````````````````关闭原有通道`````````````````");
                            // 退出北斗
                            BeiDouManager.getInstance().logOut();

                            // Wi-Fi that is connected and answers a ping goes to BeiDou; mobile
                            // data, or Wi-Fi that does not answer, goes to IM login. Both paths
                            // broadcast state 4 first.
                            if (wifiInfo.isConnected() && isNetworkAvailable(context)) {
                                // 连接北斗
                                broadcastLinkState(4);
                                BeiDouManager.getInstance().toLoginBeiDou(MyService.this);

                            } else {
                                broadcastLinkState(4);
                                // IM登录
                                imLogin();
                            }

                        }
                    } else {
                        // With no active network the flag goes false, so the next connectivity
                        // broadcast with a network relinks.
                        Global.getInstance().setLink(false);
                        System.out.println("```````````````````无网`````````````````");
                        // 退出北斗
                        BeiDouManager.getInstance().logOut();
                        IMChatManager.getInstance().closeChannel();
                        broadcastLinkState(2);
                    }
                }

            } else if (!intent.hasExtra("linke_state_parameter")) {
                // A LINKE_STATE without a state extra is the friends' status ask; the ones
                // broadcastLinkState sends always carry the extra and are ignored here.
                queryFriendsStatus();
            }
        }

    }

}
