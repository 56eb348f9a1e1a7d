/*
 * Sends the localized friend-request text to a user. It first removes the user from the black
 * list, then builds the text from two string resources around the current user's nickname. The
 * message is added to that user's conversation marked in progress and handed to SendMessage's
 * queue. The queue's callback later sets the status to SUCCESS or FAIL and pushes the change to
 * the conversation.
 */
package com.android.hbs.beibouchat.utils;

import android.content.Context;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.callback.CallBackSendUpdata;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beidouchat.im.R;

import org.briverel.callbacnk.IMCallBackObj;
import org.briverel.entity.CBData;

public class MessageUtil {
	public static IMConversation conversation;

	
	public static void addFriendSendText(Context context,final String toChatUsername){
		// The user is removed from the black list before the request is sent.
		FriendsListManager.getInstance().deleteBlackUser(toChatUsername);
		//创建一条发送消息
		final IMMessage message = IMMessage.createSendMessage(IMMessage.Type.TXT);
		message.setIsBeidou(false);
		TextMessageBody txtBody = new TextMessageBody(context.getString(R.string.message_my_text)+Global.getInstance().getUserInfo().getNickname()+context.getString(R.string.message_addfriend_text));
		// 设置消息body
		message.addBody(txtBody);
		// 设置要发给谁,用户username或者群聊groupid
		message.setReceipt(toChatUsername);
		message.setUserName(Global.getInstance().getUserInfo().getId());
		message.setMsgTime(DateUtils.getDateLong());

		final IMConversation conversation = ConversationManager.getInstance().getConversation(toChatUsername);
		// 把messgage加到conversation中
		conversation.addMessage(message);
		
		//文字发送
		final String msgText = ((TextMessageBody) message.getBody()).getMessage();
		final String toUserId = message.getReceipt();
		
		message.setStatus(IMMessage.Status.INPROGRESS.toString());
		// CallBackSendUpdata is notified here with the in-progress status; the queued task
		// notifies it again when it runs.
		CallBackSendUpdata.getInstance().sendMessage(message);
		SendMessage.getInstance().send(message, msgText, toUserId, new IMCallBackObj() {
			@Override
			public void callBackData(CBData objData) {
				System.out.println(objData.isStatus());
				// The status field is written directly, and updateIMMessage then makes the
				// conversation reflect it.
				if (objData.isStatus()) {

					message.status = IMMessage.Status.SUCCESS.toString();
					conversation.updateIMMessage(message);
				} else {
					message.status = IMMessage.Status.FAIL.toString();
					conversation.updateIMMessage(message);
				}
			}
		});

	}
}
