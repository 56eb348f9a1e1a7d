/*
 * Turns chat operations (messages, notifications, group and friend requests, upload tokens, acks)
 * into commands with a name, string arguments and, when a result is wanted, a fresh message id as
 * repo, queued as JSON on the bounded send queue. Waiting operations block in a loop that takes
 * ids from the receive queue until their own id arrives, then read the reply with
 * IMHelp.getMessage and pass it to a callback; a Timer ends the wait after the timeout. Ids meant
 * for other waiters are put back unless listed in abandoned. Login sets the sender id that every
 * message body carries.
 */
package org.briverel.imchat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.briverel.callbacnk.IMCallBack;
import org.briverel.callbacnk.IMCallBackFriend;
import org.briverel.callbacnk.IMCallBackGroupList;
import org.briverel.callbacnk.IMCallBackLogin;
import org.briverel.callbacnk.IMCallBackObj;
import org.briverel.callbacnk.IMCallBackUpload;
import org.briverel.entity.BooleanEntity;
import org.briverel.entity.CBData;
import org.briverel.entity.CmdJSON;
import org.briverel.entity.FriendEntity;
import org.briverel.entity.ImageMessageBody;
import org.briverel.entity.MessageBody;
import org.briverel.entity.MessageType;
import org.briverel.entity.NotifyMessageBody;
import org.briverel.entity.TextMessageBody;
import org.briverel.entity.VoiceMessageBody;
import org.briverel.utils.IMHelp;
import org.briverel.utils.ImgCompress;

/**
 * One instance, reached through getInstance, so all senders and waiters share the same send queue,
 * receive queue and abandoned set; the private constructor keeps other code from creating a second
 * copy.
 */
public class IMChatManager {

	/**
	 * Created lazily by getInstance on first use and shared by every later call.
	 */
	private static IMChatManager manager;

	private final static Logger log = Logger.getLogger(IMChatManager.class);

    /**
     * Sender id stored by login and loginToken; every message body built here uses it as fromUser
     * and rcLogin resends it, so it is null until one of those has run.
     */
    private String userId;
    /**
     * 信息发送队列
     */
    private volatile BlockingQueue<String> sendQueue = new ArrayBlockingQueue<String>(100);
    
    /**
     * 信息消息队列
     */
    private BlockingQueue<String> receiveQueues = new ArrayBlockingQueue<String>(100);

    /**
     * Ids whose waiter left after its timer fired. A reply or wake-up that still comes for one of
     * them is dropped by the waiter that takes it, not put back.
     */
    private final Set<String> abandoned = Collections.synchronizedSet(new HashSet<String>());

    private IMChatManager(){}
    
    // -----------------------------------chat start----------------------------------//
    
    /**
     * <b>获取登录ID</b>(即消息发送方)
     * 
     * @return userId
     */
    public String getUserId(){
        return this.userId;
    }

    /**
     * <b>关闭链接</b>
     */
    public void closeChannel(){
        IMChat.getInstance().setClientNull();
    }


    /**
     * <b>登陆</b> 参考:{@link #login(String,IMCallBackLogin,int)}
     * 
     * @param username 登陆用户
     */
    public void login(String username,IMCallBackLogin ck){
        // Uses IMChat's configured timeout for the reply wait, and blocks the caller when ck is
        // non-null.
        login(username,ck,IMChat.getInstance().getTimeOut());
    }

    /**
     * <b>再次登陆</b>
     */
    public void rcLogin(){
        // Reconnects with the host, port and handlers IMChat already holds, starts the client,
        // marks the state as connected (1) and announces the stored userId again. The command has
        // no repo, so no reply is awaited, and any exception is only logged, which leaves the
        // caller with no signal of failure.
        try {
            String host = IMChat.getInstance().getHost();
            int port = IMChat.getInstance().getPort();
            IMChat.getInstance().connect(host, port, IMChat.getInstance().getP2pmsg(), IMChat.getInstance().getGroupmsg(),
                    IMChat.getInstance().getNotify(), IMChat.getInstance().getOthermsg(), IMChat.getInstance().getBackmsg(), 8000);
            IMChat.getInstance().getClient().start();
            // Set before the announcement is queued, so methods that check for state 1 accept
            // sends from this point on, before the server has answered.
            IMChat.getInstance().setConnectState(1);
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_client_id");
            cmd.setObj(new String[] { userId });
            // Relies on userId from an earlier login; before any login the argument array carries
            // null.
            sendQueue.put(cmd.toJSON());
        } catch ( Exception e) {
            log.error("登录异常:" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * <b>登陆</b>
     * 
     * @param userId 登陆用户Id
     * @param ck 登陆结果回调
     * @param token 
     */
    public void loginToken(String userId, String token, IMCallBackLogin ck){
    	// Stored before anything is sent, so bodies built afterwards carry this id even if the
    	// token is later rejected.
    	this.userId = userId;
    	// The client start and the state change sit outside the try, so an exception here reaches
    	// the caller instead of being logged.
    	IMChat.getInstance().getClient().start();
    	IMChat.getInstance().setConnectState(1);
    	try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_token");
            cmd.setObj(new String[] { token });
            // With no callback the repo is null and the command is sent without any wait.
            cmd.setRepo(ck != null ? msgId : null);
            sendQueue.put(cmd.toJSON());
            
            if(ck != null){
            	// Blocks the calling thread until the reply arrives or the timer fires.
            	loginCallback(msgId, ck,IMChat.getInstance().getTimeOut());
            }
        } catch ( Exception e) {
            log.error("loginToken登录异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * <b>登陆</b>
     * 
     * @param username 登陆用户
     * @param ck 登陆结果回调
     * @param timeout 超时时间(ms)
     */
    public void login(String username,IMCallBackLogin ck,int timeout){
        // Stored before the server confirms; a rejected login still leaves this id as the sender
        // of later bodies.
        this.userId = username;

        IMChat.getInstance().getClient().start();
        IMChat.getInstance().setConnectState(1);

        try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_client_id");
            cmd.setObj(new String[] { username });
            cmd.setRepo(ck != null ? msgId : null);
            sendQueue.put(cmd.toJSON());
            if(ck != null){
                // Blocks until the server's reply arrives or timeout ms pass; a reply with ok
                // false sets the state to -1 inside.
                loginCallback(msgId, ck ,timeout);
            }
        } catch ( Exception e) {
            log.error("登录异常:" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * <b>登陆回调</b>
     * @param msgId
     * @param callback
     * @param timeout
     */
    private void loginCallback(String msgId, final IMCallBackLogin callback, int timeout){
        
    	// Shared by the timer thread and this waiting thread. Clearing it ends the loop and marks
    	// the request as answered by the timer, which the finally block uses to record msgId in
    	// abandoned.
    	final BooleanEntity flag = new BooleanEntity();
    	final Timer timer = new Timer();
    	
    	// If no matching reply arrives within timeout ms, the timer reports the request as accepted
    	// with status true, clears flag, stops itself and puts msgId on receiveQueues to wake the
    	// wait below.
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cleared before the callback runs, so the waiter, once woken, skips its own reply
				// handling and the callback does not run twice.
				flag.setFlag(false);
				callback.callBackData(new CBData(true, "登录请求成功."), true);
				timer.cancel();
				try {
					getReceiveQueues().put(msgId);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, timeout);
		try {
			String msg = "";
			while (flag.isFlag()) {
				
				// take blocks until any id arrives; nothing else can wake it, which is why the
				// timer puts msgId here.
				String repliedId = IMChatManager.getInstance().getReceiveQueues().take();
				if(msgId.equals(repliedId)){
					msg = IMHelp.getMessage(msgId);
					timer.cancel();
					break;
				}else if(!abandoned.contains(repliedId)){
					// Puts another waiter's id back at the tail. An id whose waiter has already
					// left is dropped instead, since no one would ever take it for good.
					getReceiveQueues().put(repliedId);
				}
			}

			// True only when the loop ended on a matching reply; after a timeout the callback has
			// already run on the timer thread.
			if (flag.isFlag()) {

				// The reply is read as a JSON object with a boolean ok and a text msg;
				// getBooleanValue reads a missing ok as false, so such a reply counts as a failed
				// login.
				JSONObject jsonobj = JSON.parseObject(msg);
				boolean status = jsonobj.getBooleanValue("ok");
				String logmsg = jsonobj.getString("msg");
				// Example: ok false with msg "bad token" sets the state to -1, prints the reason,
				// closes the channel and calls back (false, "bad token"); ok true sets the state
				// to 1 and calls back (true, 登录请求成功.) whatever msg the server sent.
				if(!status){
					IMChat.getInstance().setConnectState(-1);
					System.out.println("登录失败原因："+logmsg);
					IMChat.getInstance().getClient().getCf().channel().close();
				}else{
					logmsg = "登录请求成功.";
					IMChat.getInstance().setConnectState(1);
				}
				callback.callBackData(new CBData(status, logmsg),status);
			}
		} catch (Exception e) {
			log.error("回调出现异常情况");
			e.printStackTrace();
		} finally {
			// Recorded on every exit, even after an exception, whenever the timer cleared flag;
			// the timer's wake-up id for msgId may still sit in the queue, and it is then dropped
			// as well.
			if (!flag.isFlag()) abandoned.add(msgId);
		}
    }

    /**
     * <b>获取单例</b>
     */
    public static IMChatManager getInstance(){
    	// A plain null check, so the first caller creates the instance that every later call
    	// shares.
    	if(null == manager) manager = new IMChatManager();
        return manager;
    }

    /**
     * <b>注销</b>
     * 
     * @param cb
     *            回调处理
     */
    public void logout(IMCallBack cb){
        // Uses IMChat's default timeout; with a non-null cb the caller blocks until the answer or
        // the timeout.
        logout(cb,IMChat.getInstance().getTimeOut());
    }

    /**
     * <b>注销</b>
     * 
     * @param cb
     *            回调处理
     */
    public void logout(IMCallBack cb,int timeout){

        // Set before anything is sent, so sendP2PMsg refuses new messages and callback() answers
        // ok false at once while the logout is outstanding.
        IMChat.getInstance().setConnectState(-1);
        String msgId = cb == null ? null : IMHelp.msgId();
        // With no callback, msgId is null and the repo is written as null.
        String content = "{\"cmd\":\"send_logout\",\"obj\":[], \"repo\":" + JSON.toJSONString(msgId) + "}";
        try {
            if(cb != null){
                // otherCMD waits for the answer whatever the state; callback() would refuse -1.
                cb.callBackData(otherCMD(content, msgId, timeout));
            }else{
                // Without a callback the command is queued and the method returns at once.
                sendQueue.put(content);
            }
        } catch ( Exception e) {
            log.error("退出登录:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * <b>注销</b>
     */
    public void logout(){
        // Nothing waits for the server's answer here.
        logout(null);
    }

    /**
     * <b>发送一段语音到点对点中,可在后面控制-语音消息结束之后</b>
     * 
     * @param voicePath
     *            语音路径
     * @throws Exception
     */
    public void sendP2PMsgVoice(String voicePath,int voiceSec,String toUser, IMCallBackUpload cb) throws Exception {
        // Passes null as sendMsgId, so IMChat's backmsg handler hears the result under a null id.
        sendP2PMsgVoice(null,voicePath,voiceSec,toUser, cb,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * <b>发送一段语音到点对点中,可在后面控制-语音消息结束之后</b>
     * @param sendMsgId 唯一标示消息
     * @param voicePath语音路径
     * @throws Exception
     */
    public void sendP2PMsgVoice(final String sendMsgId,final String voicePath,final int voiceSec,final String toUser, IMCallBackUpload cb) throws Exception {
        sendP2PMsgVoice(sendMsgId,voicePath,voiceSec,toUser, cb,IMChat.getInstance().getTimeOut());
    }

    /**
     * <b>发送一段语音到点对点中,可在后面控制-语音消息结束之后</b>
     * @param sendMsgId 唯一标示消息
     * @param voicePath语音路径
     * @throws Exception
     */
    public void sendP2PMsgVoice(final String sendMsgId,final String voicePath,final int voiceSec,final String toUser, final IMCallBackUpload cb,final int timeout) throws Exception {
        
        // Upload and send run on a new thread for each call, so the caller returns at once and
        // learns the outcome only through cb; both branches call cb, so it must not be null.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null path means the upload gave no address; then no message is sent and cb
                // gets a failure.
                final String path = IMChatFile.getInstance().sendVoice(voicePath,cb);
                
                if(path == null){
                    CBData data = new CBData();
                    data.setStatus(false);
                    data.setMsg("网络异常,语音发送失败");
                    cb.callBackData(data);
                }else{
                    VoiceMessageBody body = new VoiceMessageBody();
                    
                    body.setType(MessageType.VOICE);
                    body.setToUser(toUser);
                    // userId from the last login, which is null if none has run.
                    body.setFromUser(userId);
                    body.setVoiceUrl(path);
                    body.setVoiceSec(voiceSec);
                    
                    // sendP2PMsg checks the connect state and reports a refusal through this
                    // wrapper, so cb hears about that case too.
                    sendP2PMsg(body, toUser, new IMCallBackObj() {
                        @Override
                        public void callBackData(CBData data) {
                            // On success the message text becomes the uploaded path, so the caller
                            // learns the voice file's address; on failure the server's msg is
                            // kept.
                            if(data.isStatus()){
                                data.setMsg(path);
                            }
                            // IMChat's backmsg handler is told under sendMsgId before cb gets the
                            // same data object.
                            IMChat.getInstance().getBackmsg().callBackData(sendMsgId, data);
                            cb.callBackData(data);
                        }
                    },timeout);
                }
            }
        };
        // Each call starts its own thread, so two calls in a row may upload and send in either
        // order.
        new Thread(task).start();
    }
    
    /**
     * 群消息
     * 发送一段语音到群组中
     * 
     * @param voicePath
     *            语音路径
     * @throws Exception
     */
    public void sendGroupMsgVoice(String voicePath,int voiceSec,String groupName, IMCallBackUpload cb) throws Exception {
        // Passes null as sendMsgId, as the P2P voice overload does.
        sendGroupMsgVoice(null, voicePath,voiceSec, groupName, cb, IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 群消息
     * 发送一段语音到群组中
     * 
     * @param sendMsgId 唯一标示消息,发送失败时使用。
     * @param voicePath
     *            语音路径
     * @throws Exception
     */
    public void sendGroupMsgVoice(final String sendMsgId,final String voicePath,final int voiceSec,final String groupName, final IMCallBackUpload cb) throws Exception {
        sendGroupMsgVoice(sendMsgId, voicePath,voiceSec, groupName, cb, IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 群消息
     * 发送一段语音到群组中
     * 
     * @param sendMsgId 唯一标示消息,发送失败时使用。
     * @param voicePath
     *            语音路径
     * @throws Exception
     */
    public void sendGroupMsgVoice(final String sendMsgId,final String voicePath,final int voiceSec,final String groupName, final IMCallBackUpload cb,final int timeout) throws Exception {
        // Same one-thread-per-call pattern as the P2P voice send, but the data handed to cb keeps
        // the server's msg instead of the file path.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String path = IMChatFile.getInstance().sendVoice(voicePath,cb);
                // On upload failure no message is sent, and cb gets a failure.
                if(path == null){
                    cb.callBackData(new CBData(false,"网络异常,语音发送失败"));
                    return;
                }
                
                VoiceMessageBody body = new VoiceMessageBody();
                
                body.setType(MessageType.VOICE);
                body.setGroupName(groupName);
                body.setFromUser(userId);
                body.setVoiceUrl(path);
                body.setVoiceSec(voiceSec);
                
                // sendGroupMsg queues the command without a state check of its own; callback()
                // then answers ok false at once if the state is not 1.
                sendGroupMsg(body, groupName, new IMCallBackObj() {
                    @Override
                    public void callBackData(CBData data) {
                        IMChat.getInstance().getBackmsg().callBackData(sendMsgId, data);
                        cb.callBackData(data);
                    }
                },timeout);
            }
        };
        
        new Thread(task).start();
    }


    /**
     * <b>发送图片到点对点</b>
     * 
     * @param imagePath压缩，原图地址
     * @throws Exception
     */
    public void sendP2PMsgImage(String imagePath, String toUser, IMCallBackUpload cb,int width,int height) throws Exception {
    	 // Forwards with serverCompress null, so the message carries the uploaded image address
    	 // unchanged, and with a null sendMsgId and the default timeout.
    	 sendP2PMsgImage(null, imagePath,false,toUser, cb, IMChat.getInstance().getTimeOut(),null,width,height);
    }
    
    /**
     * <b>发送图片到点对点</b>
     * 
     * @param imagePath
     * @param toUser
     * @param compress 压缩方式为:w|h|q|100|85（水印、缩放、品质、原图大小，压缩比例）
     * @param cb
     * @throws Exception
     */
    public void sendP2PMsgImage(String imagePath, String toUser,String compress ,IMCallBackUpload cb,int width,int height) throws Exception {
    	 // compress is the server-side spec that the worker appends to the uploaded image address.
    	 sendP2PMsgImage(null, imagePath,false,toUser, cb, IMChat.getInstance().getTimeOut(),compress,width,height);
    }
    
    /**
     * <b>发送图片到点对点</b>
     * @param sendMsgId 唯一标示消息
     * @param imagePath 原图地址
     * @param compress 压缩方式为:w|h|q|100|85（水印、缩放、品质、原图大小，压缩比例）
     * @throws Exception
     */
    public void sendP2PMsgImage(String sendMsgId, final String imagePath, String toUser, String compress, IMCallBackUpload cb,int width,int height) throws Exception {
        sendP2PMsgImage(sendMsgId, imagePath,false, toUser, cb,IMChat.getInstance().getTimeOut(),compress,width,height);
    }
    
    /**
     * <b>发送图片到点对点</b>
     * @param sendMsgId 唯一标示消息
     * @param imagePath 原图地址
     * @param serverCompress 压缩方式为:w|h|q|100|85（水印、缩放、品质、原图大小，压缩比例）
     * @throws Exception
     */
    public void sendP2PMsgImage(final String sendMsgId, final String imagePath,final boolean compress, final String toUser,final IMCallBackUpload cb,final int timeout, final String serverCompress,final int width,final int height) throws Exception {
        
        // Worker thread: compresses the local file to bytes, uploads them with serverCompress,
        // then sends an IMAGE body holding the given width and height and the file's size in KB.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File file = new File(imagePath);
                // The bytes uploaded come from ImgCompress, while sizeKB below is taken from the
                // original file on disk, so the two sizes can differ.
                byte[] imagebyte = ImgCompress.getInstance().imageCompress(imagePath);
                System.out.println("获取图片宽度高度 h:" + height + "w:"+ width);
                
                // The returned address becomes the message's image URL; without one, cb gets a
                // failure and nothing is sent.
                String image = IMChatFile.getInstance().sendImage(imagebyte,cb,serverCompress);
                if(image == null || image == ""){
                	cb.callBackData(new CBData(false,"网络异常发送失败."));
                }else{
                	 ImageMessageBody body = new ImageMessageBody();
                	 body.setWidth(width);
                	 body.setHeight(height);
                     body.setType(MessageType.IMAGE);
                     body.setToUser(toUser);
                     body.setFromUser(userId);
                     // Integer division: a 1500-byte file gives "1", and any file under 1024 bytes
                     // gives "0".
                     body.setSizeKB(String.valueOf((file.length() / 1024)));
                     // Declared outside the branch so that the reply wrapper can hand the same
                     // address to cb.
                     final StringBuffer minImg = new StringBuffer();
                     if(serverCompress != null && serverCompress != ""){
                         // Builds the thumbnail address: for image "pic.jpg" and serverCompress
                         // "200" this yields "pic_200.jpg"; String.replace strips every ".jpg" in
                         // the text, not only the suffix.
                         minImg.append(image.replace(".jpg", ""));
                         minImg.append("_").append(serverCompress).append(".jpg");
                         System.out.println("缩小图:" + minImg.toString());
                         body.setImageUrl(minImg.toString()); 
                     }else{
                         minImg.append(image);
                         body.setImageUrl(image);
                     }
                     sendP2PMsg(body, toUser, new IMCallBackObj() {
                         @Override
                         public void callBackData(CBData data) {
                             System.out.println("返回的MSG"+data.getMsg());
                             // Overwrites the message on success and failure alike, so cb receives
                             // the image address rather than the server's reason.
                             data.setMsg(minImg.toString());
                             IMChat.getInstance().getBackmsg().callBackData(sendMsgId, data);
                             cb.callBackData(data);
                         }
                     },timeout);
                }
            }
        };
        // The caller returns at once; cb is the only route for the outcome.
        new Thread(task).start();
    }

    /**
     * 邀请好友加入群组
     * 
     * @param groupName 群名
     * @param invitee 被邀请人
     */
    public void inviteGroup(String groupName, String invitee, final IMCallBackObj cb,int timeout){
        // Asks the server to add invitee to groupName. The reply's "ok" and "msg" are passed to
        // cb, and nothing waits when cb is null.
        String msgId = IMHelp.msgId();
        try {
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_invite_topic");
            cmd.setObj(new String[] { groupName, invitee });
            cmd.setRepo(cb == null ? null : msgId);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        CBData data = new CBData();
                        // Example: reply text with ok true and msg "done" becomes status true and
                        // message "done"; a missing msg becomes the text "null" through
                        // String.valueOf.
                        data.setStatus((Boolean) map.get("ok"));
                        data.setMsg(String.valueOf(map.get("msg")));
                        cb.callBackData(data);
                    }
                },timeout);
            }   
        } catch ( Exception e) {
            log.error("邀请人入群发生错误");
            e.printStackTrace();
        }
    }

    /**
     * 群消息
     * 发送图片
     * 
     * @param imagePath 图片路径
     * @param groupName 群名
     */
    public void sendGroupMsgImage(String imagePath, String groupName, IMCallBackUpload cb) throws Exception{
         // Default timeout and null sendMsgId; the worker uploads by file path rather than as
         // compressed bytes.
         sendGroupMsgImage(null, imagePath,false, groupName, cb,IMChat.getInstance().getTimeOut());
    }

    /**
     * 群消息
     * 发送图片
     * 
     * @param imagePath 图片路径
     * @param groupName 群名
     */
    public void sendGroupMsgImage(String sendMsgId, String imagePath, String groupName, IMCallBackUpload cb)throws Exception{
        sendGroupMsgImage(sendMsgId, imagePath,false, groupName, cb,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 群消息
     * 发送图片
     * 
     * @param imagePath 图片路径
     * @param groupName 群名
     */
    public void sendGroupMsgImage(final String sendMsgId, final String imagePath,final boolean compress, final String groupName, final IMCallBackUpload cb,final int timeout) throws Exception{
        
        // Unlike the P2P image send, the file is uploaded by path with no compression, and no
        // width or height is set on the body.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File file = new File(imagePath);
                
                String image = IMChatFile.getInstance().sendImage(imagePath,cb);
                // On upload failure no message is sent, and cb gets a failure.
                if(image == null){
                    cb.callBackData(new CBData(false,"网络异常发送失败."));
                    return;
                }
                
                ImageMessageBody body = new ImageMessageBody();
                
                body.setType(MessageType.IMAGE);
                body.setGroupName(groupName);
                body.setFromUser(userId);
                body.setImageUrl(image);
                // Size of the file on disk, rounded down to whole KB.
                body.setSizeKB(String.valueOf((file.length() / 1024)));
                
                sendGroupMsg(body, groupName, new IMCallBackObj() {
                    @Override
                    public void callBackData(CBData data) {
                        // The server's msg passes through unchanged, unlike the P2P image send,
                        // which replaces it with the address.
                        IMChat.getInstance().getBackmsg().callBackData(sendMsgId, data);
                        cb.callBackData(data);
                    }
                },timeout);
            }
        };
        
        new Thread(task).start();
    }
    
    /**
     * @param notifyCode 通知码,2000以内为点对点 , 2000-3000为群组
     * @param notifyMsg 要发送的通知消息
     * @param userOrGroup 发送通知的用户或群名
     */
    public void sendNotify(int notifyCode, String notifyMsg, String userOrGroup, final IMCallBackObj cb){
        // Starts empty and stays empty for codes of 3000 and up, which match neither branch below;
        // the command is queued all the same.
        String cmdName = "";
        NotifyMessageBody body = new NotifyMessageBody();
        body.setNotifyCode(notifyCode);
        body.setNotifyMsg(notifyMsg);
        body.setType(MessageType.NOTIFY);
        body.setFromUser(userId);
        // Examples: code 1500, or any negative code, selects send_notify_p2p; 2500 selects
        // send_notify_topic.
        if (notifyCode < 2000) {
            cmdName = "send_notify_p2p";
        } else if (notifyCode >= 2000 && notifyCode < 3000) {
            cmdName = "send_notify_topic";
        }
        String msgId = IMHelp.msgId();
        try {
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd(cmdName);
            // The body is nested as JSON text inside the command's argument array, followed by the
            // user or group name.
            cmd.setObj(new String[] { body.toJSON(), userOrGroup });
            cmd.setRepo(cb == null ? null : msgId);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                // The wait uses IMChat's default timeout, since this method takes no timeout
                // parameter.
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        JSONObject jsonobj = JSON.parseObject(msg);
                        CBData data = new CBData();
                        // getBooleanValue turns a missing ok into false, whereas the handlers that
                        // cast map.get("ok") get null.
                        data.setStatus(jsonobj.getBooleanValue("ok"));
                        data.setMsg(jsonobj.getString("msg"));
                        cb.callBackData(data);
                    }
                },IMChat.getInstance().getTimeOut());
            }
        } catch ( Exception e) {
            log.error("P2P消息通知失败");
            e.printStackTrace();
        }
    }

    /**
     * 发送点对点信息
     * 
     * @param content 消息内容
     * @param toUser 接收人
     */
    public void sendP2PMsgTxt(String content, String toUser){
        // Even with cb null the caller blocks, because sendP2PMsgTxt always hands sendP2PMsg a
        // non-null wrapper, so the command carries a repo and callback() waits for the reply or
        // the timeout.
        sendP2PMsgTxt(content, toUser,null);
    }
    /**
     * 发送点对点信息
     * 
     * @param content 消息内容
     * @param toUser 接收人
     */
    public void sendP2PMsgTxt(String content, String toUser, IMCallBackObj cb){
        sendP2PMsgTxt(null,content, toUser,cb,IMChat.getInstance().getTimeOut());
    }

    /**
     * 发送点对点信息
     * 
     * @param sendMsgId 用于发送失败信息
     * @param content消息内容
     * @param toUser接收人
     */
    public void sendP2PMsgTxt(String sendMsgId, String content, String toUser, IMCallBackObj cb){
        sendP2PMsgTxt(sendMsgId, content, toUser, cb, IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 发送点对点信息
     * 
     * @param sendMsgId 用于发送失败信息
     * @param content消息内容
     * @param toUser接收人
     * @param timeout超时时间(ms)
     */
    public void sendP2PMsgTxt(final String sendMsgId, String content,final String toUser, final IMCallBackObj cb,int timeout){
        
    	// cb may be null here, because the wrapper below checks it. The backmsg handler is
    	// notified once connect has set one.
    	TextMessageBody body = new TextMessageBody();
        body.setMessage(content);
        body.setType(MessageType.TXT);
        body.setToUser(toUser);
        body.setFromUser(userId);
        
        // The wrapper is never null, so sendP2PMsg always sets a repo id and waits, holding the
        // caller's thread until the reply or the timeout.
        sendP2PMsg(body, toUser, new IMCallBackObj() {
            @Override
            public void callBackData(CBData data) {
                if(IMChat.getInstance().getBackmsg() != null)
                    IMChat.getInstance().getBackmsg().callBackData(sendMsgId, data);
                if(cb != null){
                    cb.callBackData(data);
                }
            }
        },timeout);
    }

    /**
     * 发送点对点信息
     * @param body 消息体
     * @param toUser 接收人
     * @param cb callback
     * @param timeout
     */
    private void sendP2PMsg(MessageBody body ,String toUser , final IMCallBackObj cb,int timeout){
        // Refuses without queuing when the state is not 1 or no client exists; cb is called
        // directly here, so it must be non-null.
        if(IMChat.getInstance().getConnectState() != 1 || IMChat.getInstance().getClient() == null){
        	CBData data = new CBData();
            data.setStatus(false);
            data.setMsg("网络异常,消息发送失败");
            cb.callBackData(data);
        }else{
            String msgId = IMHelp.msgId();
            try {
                CmdJSON cmd = new CmdJSON();
                cmd.setCmd("send_message_p2p");
                cmd.setObj(new String[] { body.toJSON(),toUser});
                // Every caller in this class passes a non-null cb, so a repo id is always set on
                // this path.
                cmd.setRepo(cb == null ? null : msgId);
                sendQueue.put(cmd.toJSON());
                if(cb != null){
                    callback(msgId, new IMCallBack() {
                        @Override
                        public void callBackData(String msg) {
                            @SuppressWarnings("rawtypes")
                        	Map map = (Map) JSON.parse(msg);
                            CBData data = new CBData();
                            data.setStatus((Boolean) map.get("ok"));
                            data.setMsg(String.valueOf(map.get("msg")));
                            cb.callBackData(data);
                        }
                    },timeout);
                }
            } catch ( Exception e) {
                log.error("P2P消息发送异常");
                e.printStackTrace();
            }
        }
    }

    /**
     * <b>发送群组信息</b> 参考{@link #sendP2PMsgTxt(String, String, IMCallBackObj)}
     * 
     * @param content 消息内容
     * @param groupName 接收人
     */
    public void sendGroupMsgTxt(String content, String groupName,IMCallBackObj cb){
        // Passes a null sendMsgId; the wrapper below calls cb without a null check, so callers
        // must supply one.
        sendGroupMsgTxt(null, content, groupName,cb,IMChat.getInstance().getTimeOut());
    }

    /**
     * <b>发送群组信息</b> 参考{@link #sendP2PMsgTxt(String, String, IMCallBackObj)}
     * 
     * @param sendMsgId 消息唯一标示
     * @param content 消息内容
     * @param groupName 接收人
     */
    public void sendGroupMsgTxt(String sendMsgId, String content, String groupName,IMCallBackObj cb){
        sendGroupMsgTxt(sendMsgId, content, groupName,cb,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * <b>发送群组信息</b> 参考{@link #sendP2PMsgTxt(String, String, IMCallBackObj)}
     * 
     * @param sendMsgId 消息唯一标示
     * @param content 消息内容
     * @param groupName 接收人
     */
    public void sendGroupMsgTxt(final String sendMsgId, String content,final String groupName,final IMCallBackObj cb,int timeout){
        
    	TextMessageBody body = new TextMessageBody();
        body.setMessage(content);
        body.setType(MessageType.TXT);
        body.setGroupName(groupName);
        body.setFromUser(userId);
        
        // The wrapper makes sendGroupMsg wait for the reply, so the caller blocks for up to
        // timeout ms.
        sendGroupMsg(body, groupName, new IMCallBackObj() {
            @Override
            public void callBackData(CBData data) {
                // Requires IMChat's backmsg handler to be set, unlike the P2P text path, which
                // checks it first.
                IMChat.getInstance().getBackmsg().callBackData(sendMsgId, data);
                cb.callBackData(data);
            }
        },timeout);
    }

    /**
     * <b>发送群组信息</b> 参考 {@link #sendP2PMsg(MessageBody, String, IMCallBackObj, int)}
     * @param body 消息体
     * @param groupName 接收人 群组
     * @param cb callBack
     * @param timeout
     */
    public void sendGroupMsg(MessageBody body, String groupName, final IMCallBackObj cb,int timeout){
        // Public, unlike sendP2PMsg, and makes no connection check before queuing; any exception
        // is only printed, and cb is then never called.
        try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_message_topic");
            cmd.setObj(new String[] { body.toJSON(),groupName});
            cmd.setRepo(cb == null ? null : msgId);
            sendQueue.put(cmd.toJSON());
            
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        CBData data = new CBData();
                        data.setStatus((Boolean) map.get("ok"));
                        data.setMsg(String.valueOf(map.get("msg")));
                        cb.callBackData(data);
                    }
                },timeout);
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取群组列表
     */
    public void getGroupList(IMCallBackGroupList cb){
        getGroupList(cb, IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 获取群组列表
     * @param timeout
     */
    public void getGroupList(final IMCallBackGroupList cb, int timeout){
        // With a null cb the request is queued and nothing waits, so the list it asks for goes
        // unread.
        String msgId = IMHelp.msgId();
        try {
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_list_topic");
            cmd.setObj(new String[] {});
            cmd.setRepo(cb == null ? null : msgId);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        
                        // The reply's obj is expected to be an array whose first element is itself
                        // JSON text of a name array; for a first element of ["a","b"], cb receives
                        // the array {a, b}.
                        JSONArray array = (JSONArray)map.get("obj");

                        // A missing or empty obj, including the timeout answer from callback(),
                        // goes to callBackError with the reply's ok and msg; on a timeout those
                        // are true and 请求成功.
                        if(array != null && array.size() != 0){
                            String namesJson = array.getString(0);
                            
                            JSONArray names = JSON.parseArray(namesJson);
                            
                            String[] result = names.toArray(new String[]{});
                            cb.callBackData(result);
                        }else{
                            cb.callBackError((Boolean) map.get("ok"), String.valueOf(map.get("msg")));
                        }
                    }
                },timeout);
            }
        } catch ( Exception e) {
            log.error("获取群组列表");
            e.printStackTrace();
        }
    }

    /**
     * 获取群里好友列表
     * 
     * @param groupName 群名
     */
    public void getGroupFriend(String groupName, IMCallBackFriend cb){
        getGroupFriend(groupName, cb, IMChat.getInstance().getTimeOut());
    }

    /**
     * 获取群里好友列表
     * 
     * @param groupName 群名
     * @param timeout
     */
    public void getGroupFriend(String groupName, final IMCallBackFriend cb, int timeout){
        String msgId = IMHelp.msgId();
        try {
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_topic_members_list");
            cmd.setObj(new String[] { groupName });
            cmd.setRepo(cb == null ? null : msgId);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        
                        JSONArray array = (JSONArray)map.get("obj");
                        if(array == null || array.size() == 0){
                            cb.callBackError((Boolean) map.get("ok"), String.valueOf(map.get("msg")));
                            return;
                        }
                        
                        // Members are read from the second element (index 1) as JSON text of an
                        // object array; each object's ClientID becomes a FriendEntity, and a
                        // missing ClientID becomes the text "null".
                        JSONArray members = JSON.parseArray(array.getString(1));
                        
                        List<FriendEntity> list = new ArrayList<FriendEntity>();
                        for (Object object : members) {
                            @SuppressWarnings("rawtypes")
                            Map member = (Map)object;
                            list.add(new FriendEntity(String.valueOf(member.get("ClientID"))));
                        }
                        
                        cb.callBackData(list);
                    }
                },timeout);
            }
        } catch ( Exception e) {
            log.error("获取群组列表");
            e.printStackTrace();
        }
    }

    /**
     * 退出群聊
     * @param groupName 群名
     */
    public void exitGroup(String groupName,IMCallBackObj cb){
        exitGroup(groupName,cb,IMChat.getInstance().getTimeOut());
    }
    /**
     * 退出群聊
     * @param groupName 群名
     * @param timeout
     */
    public void exitGroup(String groupName,IMCallBackObj cb,int timeout){
        // Exceptions from editGroup are only logged, so cb is not called when queuing fails.
        try {
            editGroup("send_leave_topic", groupName, cb, timeout);
        } catch ( Exception e) {
            log.error("加入群异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 加入群
     * @param groupName  群名
     */
    public void joinGroup(String groupName,IMCallBackObj cb){
        joinGroup(groupName,cb,IMChat.getInstance().getTimeOut());
    }
    /**
     * 加入群
     * @param groupName  群名
     * @param timeout
     */
    public void joinGroup(String groupName,IMCallBackObj cb,int timeout){
        try {
            editGroup("send_join_topic", groupName, cb, timeout);
        } catch ( Exception e) {
            log.error("加入群异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 创建群
     * 
     * @param groupName 群名
     */
    public void createGroup(String groupName,IMCallBackObj cb){
        createGroup(groupName,cb,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 创建群
     * 
     * @param groupName 群名
     * @param timeout
     */
    public void createGroup(String groupName,IMCallBackObj cb,int timeout){
        try {
            editGroup("send_create_topic", groupName, cb, timeout);
        } catch ( Exception e) {
            log.error("创建群异常:" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 编辑群
     * 
     * @param cmdname
     * @param groupName
     * @param timeout
     * @throws Exception
     */
    private void editGroup(String cmdname, String groupName, final IMCallBackObj cb, int timeout) throws Exception{
        // Shared by create, join and leave: a single group name argument, with the reply mapped to
        // ok and msg for cb.
        String msgId = IMHelp.msgId();
        CmdJSON cmd = new CmdJSON();
        cmd.setCmd(cmdname);
        cmd.setObj(new String[] { groupName });
        cmd.setRepo(cb == null ? null : msgId);
        sendQueue.put(cmd.toJSON());
        if(cb != null){
            callback(msgId, new IMCallBack() {
                @Override
                public void callBackData(String msg) {
                    @SuppressWarnings("rawtypes")
                    Map map = (Map) JSON.parse(msg);
                    CBData data = new CBData();
                    data.setStatus((Boolean) map.get("ok"));
                    data.setMsg(String.valueOf(map.get("msg")));
                    cb.callBackData(data);
                }
            },timeout);
        }
    }

    /**
     * 请求添加好友
     * 
     * @param friendId 好友Id
     */
    public void addFriend(String friendId, IMCallBackObj cb){
        addFriend(friendId,cb,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 请求添加好友
     * 
     * @param friendId 好友Id
     * @param timeout 超时时间(ms)
     */
    public void addFriend(String friendId, final IMCallBackObj cb,int timeout){
        try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_add_friend");
            cmd.setObj(new String[] { friendId });
            // Same request and reply shape as editGroup, with the friend id as the only argument.
            cmd.setRepo(cb != null ? msgId : null);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        CBData data = new CBData();
                        data.setStatus((Boolean) map.get("ok"));
                        data.setMsg(String.valueOf(map.get("msg")));
                        cb.callBackData(data);
                    }
                },timeout);
            }
        } catch ( Exception e) {
            log.error("添加好友:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 获取好友列表
     */
    public void getFriends(IMCallBackFriend friends){
        getFriends(friends,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * 获取好友列表
     * 
     * @param timeout
     */
    public void getFriends(final IMCallBackFriend friends, int timeout){
        try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_view_friends");
            cmd.setObj(new String[] {});
            cmd.setRepo(friends != null ? msgId : null);
            sendQueue.put(cmd.toJSON());
            if(friends != null){
                callback(msgId, new IMCallBack() { 
                    @Override
                    public void callBackData(String msg) {
                        // Parse errors are caught here and printed, so cb hears nothing when the
                        // reply has an unexpected shape.
                        try {
                            @SuppressWarnings("rawtypes")
                            Map map = (Map) JSON.parse(msg);
                            
                            JSONArray array = (JSONArray)map.get("obj");
                            // A missing or empty "obj" goes to callBackError, as for group members.
                            if(array == null || array.size() == 0){
                                friends.callBackError((Boolean) map.get("ok"), String.valueOf(map.get("msg")));
                                return;
                            }

                            // String.valueOf turns the first element into JSON text whether it
                            // arrived as a string or as an already parsed array.
                            String friendsJson = String.valueOf(array.get(0));
                            
                            JSONArray friendArray = JSON.parseArray(friendsJson);

                            List<FriendEntity> list = new ArrayList<FriendEntity>();
                            
                            for (int i = 0; i < friendArray.size(); i++) {
                                // Each item must be a JSON object; any other type throws
                                // ClassCastException, which the catch above prints.
                                JSONObject item = (JSONObject)friendArray.get(i);
                                FriendEntity friend = new FriendEntity();
                                friend.setClientId(item.getString("ClientID"));
                                list.add(friend);
                            }
                            friends.callBackData(list);
                        } catch ( Exception e) {
                            System.out.println(e.getMessage());
                            System.out.println("获取用户列表失败"+msg);
                            e.printStackTrace();
                        }
                    }
                },timeout);
            }
        } catch ( Exception e) {
            log.error("好友列表:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * <b>删除好友</b>
     * 
     * @param friendId
     */
    public void delFriend(String friendId, IMCallBackObj cb){
        delFriend(friendId,cb,IMChat.getInstance().getTimeOut());
    }
    
    /**
     * <b>删除好友</b>
     * 
     * @param friendId
     * @param timeout
     */
    public void delFriend(String friendId, final IMCallBackObj cb,int timeout){
        try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_del_friend");
            cmd.setObj(new String[] { friendId });
            // Same shape as addFriend, with send_del_friend as the command.
            cmd.setRepo(cb != null ? msgId : null);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        CBData data = new CBData();
                        data.setStatus((Boolean) map.get("ok"));
                        data.setMsg(String.valueOf(map.get("msg")));
                        cb.callBackData(data);
                    }
                },timeout);
            }
        } catch ( Exception e) {
            log.error("删除好友:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 发送标签
     */
    public void sendLabel(String content,String serverId, final IMCallBackObj cb,int timeout){
        // A LABLE-typed text body sent as a P2P message to serverId; unlike sendP2PMsg it queues
        // without checking the connect state and leaves that to callback().
        TextMessageBody body = new TextMessageBody();
        body.setMessage(content);
        body.setType(MessageType.LABLE);
        body.setToUser(serverId);
        body.setFromUser(userId);
        try {
            String msgId = IMHelp.msgId();
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_message_p2p");
            cmd.setObj(new String[] { body.toJSON(),serverId});
            cmd.setRepo(cb == null ? null : msgId);
            sendQueue.put(cmd.toJSON());
            if(cb != null){
                callback(msgId, new IMCallBack() {
                    @Override
                    public void callBackData(String msg) {
                        @SuppressWarnings("rawtypes")
                        Map map = (Map) JSON.parse(msg);
                        CBData data = new CBData();
                        data.setStatus((Boolean) map.get("ok"));
                        data.setMsg(String.valueOf(map.get("msg")));
                        cb.callBackData(data);
                    }
                },timeout);
            }   
        } catch ( Exception e) {
            // Exceptions are printed only, with no log entry and no callback.
            e.printStackTrace();
        }
    }
    
    
    /**
     * 发送一个消息，并触发回调函数。<br>
     * 如果超时会返回一条超时消息： {"ok":false,"msg":"The request timeout"}
     * @param cmd 完整的JSON Command Json
     * @param msgId 关键字 服务端会返回
     * @param timeout 超时时间
     * @return result Json
     */
    public String otherCMD(String cmd, String msgId, int timeout){
        // Waits like callback() but returns the result instead of calling back, and runs whatever
        // the connect state is.
        final BooleanEntity flag = new BooleanEntity();
        final Timer timer = new Timer();
        // Collects the result: the timer writes the timeout text, and the reply is appended only
        // while flag is still set.
        final StringBuffer data = new StringBuffer();
        try {
            // The timer is scheduled before the command is queued, so time spent blocked on a full
            // send queue counts against the timeout.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        data.append("{\"ok\":false,\"msg\":\"The request timeout\"}");
                        flag.setFlag(false);
                        // Puts msgId on receiveQueues so that a take() blocked in the loop below
                        // wakes and sees the cleared flag.
                        getReceiveQueues().put(msgId);
                        timer.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, timeout);
            // Callers must put msgId into cmd's repo themselves, as logout does; this method does
            // not add it.
            sendQueue.put(cmd);
            while (flag.isFlag()) {
               String repliedId = IMChatManager.getInstance().getReceiveQueues().take();
               if(msgId.equals(repliedId)){
                   // Once the flag is cleared the timeout answer is already in data.
                   if(flag.isFlag()){
                       data.append(IMHelp.getMessage(msgId));
                   }
                   timer.cancel();
                   break;
               }else{
                  // A foreign id is put back unless its waiter has left.
                  if(!abandoned.contains(repliedId)){
                      getReceiveQueues().put(repliedId);
                  }
               }
            }
        } catch ( Exception e) {
            // Any exception, including an interrupted take, ends the wait, and the result is
            // whatever data holds at that point.
            e.printStackTrace();
        } finally {
            if (!flag.isFlag()) abandoned.add(msgId);
        }
        return data.toString();
    }
    
    /**
     * <b>获取图片上传Token和上传地址</b>
     * @return token,doMain,upUrl
     */
    public Map<String, String> getTokenByImg(){
        // Plain image token request: the arguments are [image, add].
        return getToken("image",null);
    }
    
    /**
     * <b>获取带有压缩的图片上传Token和上传地址</b>
     * @param compress 压缩方式为:w|h|q|100|85
     * @return token,doMain,upUrl
     */
    public Map<String, String> getTokenByImg(String compress){
        return getToken("image",compress);
    }
    
    /**
     * <b>获取语音上传Token和上传地址</b>
     * @return token,doMain,upUrl
     */
    public Map<String, String> getTokenByVox(){
        return getToken("vox",null);
    }
    
    /**
     * <b>获取带有压缩模板的语音上传Token和上传地址</b>
     * @return token,doMain,upUrl,msg
     */
    public Map<String, String> getTokenByVox(String compress){
        return getToken("vox",compress);
    }
    
    /**
     * <b>获取上传Token和上传地址</b>
     * @param type image或者vox
     * @return token,doMain,upUrl,msg
     */
    @SuppressWarnings("rawtypes")
    private Map getToken(String type,String compress){
        // Filled by the reply handler, which runs on this thread before callback() returns, so the
        // map is complete when it is returned.
        final Map<String, Object> result = new HashMap<String,Object>();
        try {
            String msgId = IMHelp.msgId();
            
            CmdJSON cmd = new CmdJSON();
            cmd.setCmd("send_get_token");
            
            // A compress spec becomes a third argument; for example, type image with "200" sends
            // [image, add, 200].
            if(compress != null && compress != ""){
                cmd.setObj(new String[] { type,"add",compress});
            }else{
                cmd.setObj(new String[] { type,"add"});
            }
            // A repo is always set, because the token is needed before this method returns.
            cmd.setRepo(msgId);
            
            sendQueue.put(cmd.toJSON());
            
            // A fixed 10000 ms wait rather than IMChat's timeout. When not connected, callback()
            // answers ok false at once, which leaves ok "false" and the network message in the
            // map.
            callback(msgId, new IMCallBack() {
                @Override
                public void callBackData(String msg) {
                    System.out.println(msg);
                    JSONObject json = JSON.parseObject(msg);
                    
                    if(json.containsKey("obj")){
                        JSONArray array  = json.getJSONArray("obj");
                        // Positions 0, 3 and 4 of obj are read as token, domain and upload URL;
                        // elements 1 and 2 are not read.
                        result.put("token", array.get(0));   
                        result.put("doMain", array.get(3));
                        result.put("upUrl", array.get(4));
                    }else{
                        // On a timeout the answer has no obj, so the map gets ok "true" and msg
                        // 请求成功. with no token; callers can tell this case by the missing token
                        // key.
                        result.put("ok", json.getString("ok"));
                        result.put("msg", json.getString("msg"));
                    }
                }
            }, 10000);
        } catch ( Exception e) {
           e.printStackTrace();
        }
        System.out.println(JSON.toJSONString(result));
        return result;
    }

    
    /**
     * <b>点对点/群通知服务器，客户端正确收到信息</b>
     * @param cmd
     * @param array
     */
    public void confirmNotify( String cmd, JSONArray array){
        // The server's uuid is taken from the last element, whatever the array's length.
        String uuid = array.getString(array.size()-1);
        if("receive_notify_p2p".equals(cmd)){
            confirmMsg( uuid);
        }else if("receive_notify_topic".equals(cmd)){
            // Index 1 is read as the group name; it only selects the topic overload, whose command
            // carries just the uuid. Any other cmd sends nothing.
            String groupName = array.getString(1);
            confirmMsg(groupName, uuid);
        }
    }
    
    /**
     * <b>响应服务器，正确收到消息</b>
     * 
     * @param uuid 服务器存入所带
     */
    public void confirmMsg(String uuid){
        try {
            CmdJSON cmd = new CmdJSON();
            // No repo, so nothing waits for a reply to the acknowledgement.
            cmd.setCmd("p2p_ack");
            cmd.setObj(new String[] { uuid });
            cmd.setRepo(null);
            sendQueue.put(cmd.toJSON());
        } catch ( Exception e) {
            log.error("客户端接收到消息异常:" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * <b>响应服务器，正确收到消息</b>
     * 
     * @param groupName 群名
     * @param uuid 服务器存入所带
     */
    public void confirmMsg(String groupName, String uuid){
        try {
            CmdJSON cmd = new CmdJSON();
            // groupName is not sent; only the command name topic_ack sets this apart from the P2P
            // ack.
            cmd.setCmd("topic_ack");
            cmd.setObj(new String[] { uuid });
            cmd.setRepo(null);
            sendQueue.put(cmd.toJSON());
        } catch ( Exception e) {
            log.error("客户端接收到消息异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * <b>回调(用于SDK内部建立连接时的回调)</b>
     * 
     * @param msgId
     * @param callback
     * @param timeout
     */
    private void callback(String msgId, final IMCallBack callback, int timeout){
        // When the state is anything but 1, the callback gets an ok false answer at once and
        // nothing waits, although the caller has already queued the command.
        if(IMChat.getInstance().getConnectState() != 1){
            callback.callBackData("{\"ok\":false,\"msg\":\"网络异常发送失败.\"}");
            return;
        }
        
        // Same wait protocol as loginCallback, except that the callback receives the raw reply
        // text.
        final BooleanEntity flag = new BooleanEntity();
        final Timer timer = new Timer();

        // If no matching reply arrives within timeout ms, the timer clears flag, answers with ok
        // true and "请求成功.", then puts msgId on receiveQueues to wake the wait below.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                flag.setFlag(false);
                // Runs on the Timer's own thread, so on a timeout the callback executes away from
                // the waiting thread, which may still be blocked in take.
                callback.callBackData("{\"ok\":true,\"msg\":\"请求成功.\"}");
                timer.cancel();
                try {
                    getReceiveQueues().put(msgId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, timeout);
        try {
            String data = "";
            while (flag.isFlag()) {
               String repliedId = IMChatManager.getInstance().getReceiveQueues().take();
               if(msgId.equals(repliedId)){
                   data = IMHelp.getMessage(msgId);
                   timer.cancel();
                   break;
               }else if(!abandoned.contains(repliedId)){
                   getReceiveQueues().put(repliedId);
               }
            }

            // Prevents a second callback, since after a timeout the timer has already delivered
            // its answer.
            if (flag.isFlag()) {
                callback.callBackData(data);
            }
        } catch ( Exception e) {
            log.error("回调出现异常情况");
            e.printStackTrace();
        } finally {
            if (!flag.isFlag()) abandoned.add(msgId);
        }
    }

    // -----------------------------------chat end----------------------------------//

    // -----------------------------------client-manger start----------------------------------//
    public BlockingQueue<String> getSendQueue(){
        return sendQueue;
    }

    public void setSendQueue(BlockingQueue<String> sendQueue){
        // Commands still pending on the old queue stay there for whoever holds it; only later puts
        // use the new one.
        this.sendQueue = sendQueue;
    }

    public BlockingQueue<String> getReceiveQueues(){
        // Waiters call this on every take and put, so a replaced queue is used from their next
        // loop pass.
        return receiveQueues;
    }

    public void setReceiveQueues(BlockingQueue<String> receiveQueues){
        this.receiveQueues = receiveQueues;
    }
}
