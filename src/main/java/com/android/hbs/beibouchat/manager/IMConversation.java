package com.android.hbs.beibouchat.manager;

import com.android.hbs.beibouchat.im.model.IMMessage;
import com.yolanda.db.DhDB;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个会话管理器 
 * @ClassName: IMConversation
 */
public class IMConversation {

	String loginusername;
	String tousername;
	List<IMMessage> messagesList = new ArrayList<IMMessage>();

	public IMConversation(String loginusername ,String tousername){
		this.loginusername = loginusername;
		this.tousername = tousername;
	}
	
	public void clearIMMessage() { // 只保留最后10条消息
		int size = messagesList.size();
		if (size > 10) {
			List<IMMessage> messages = new ArrayList<IMMessage>();
			for(int i = size -10; i<=size-1 ; i++){
				messages.add(messagesList.get(i));
			}
			messagesList.clear();
			messagesList.addAll(messages);
		}
	}
	
	/**
	 * 更新状态
	 * @param imMessage
	 */
	public void updateIMMessage(IMMessage imMessage){
		DhDB.getInstance().update(imMessage);
	}

	/**
	 * 添加消息（缓存&& 数据库） 
	 * @param message 消息对象
	 */
	public void addMessage(IMMessage message) {
		messagesList.add(message);
		DhDB.getInstance().save(message);
	}

	/**
	 * 重置消息列表
	 */
	public void clear() {
		messagesList.clear();
	}

	/**
	 * 获取所有消息列表
	 * @return
	 */
	public List<IMMessage> getAllMessages() {
		if(messagesList.size()<=0 ){
			loadMoreMsgFromDB(Long.MAX_VALUE, 10);
			}	
		return messagesList;
	}

	/**
	 * 获取所有消息数量
	 * @return
	 */
	public int getAllMsgCount() {
		return messagesList.size();
	}

	/** 
	 * 获取最后一条消息
	 */
	public IMMessage getLastMessage() {
		return messagesList.size()>0?messagesList.get(messagesList.size() - 1):null;
	}
	
	/** 获取消息列表中的第position条消息
	 * @param position
	 * @return
	 */
	public IMMessage getMessage(int position){
		return messagesList.get(position);
	}
	
	/** 消息列表大小
	 * @return
	 */
	public int getMsgCount(){
		return messagesList.size();
	}
	
	/** 得到未读消息数量
	 * @return
	 */
	public int getUnreadMsgCount(){
		return ConversationManager.getInstance().getUnreadMsgCount(tousername);
	}
	
	public String getUserName(){
		return tousername;
	}
	
	/** 是否为群聊 
	 * @return
	 */
	public boolean isGroup(){
		if(messagesList.size() > 0){
		IMMessage.ChatType chatType = messagesList.get(0).getChatType();
		switch (chatType) {
		case Chat:
			return false;
		case GroupChat:
			return true;	
		default:
			break;
		}
		}
		return false;
		
	}
	public void setGroup(boolean value) {
		
	}
	
	/**
	 * 从数据库获取更多群聊消息
	 * @param lastId
	 * @param pageSize
	 * @return
	 */
	public List<IMMessage> loadMoreGroupMsgFromDB(Long lastId, int pageSize) {
		final int[] page = {0,pageSize};
		List<IMMessage> messages = DhDB.getInstance().queryPage(IMMessage.class, "userName=? and toChatUsername=? and id>?",
				page, loginusername,tousername, lastId);
		messagesList.addAll(messages);
		return messagesList;
	}
	
	
	/** 从数据库获取更多消息
	 * @param lastId
	 * @param pageSize
	 * @return
	 */
	public List<IMMessage> loadMoreMsgFromDB(Long lastId, int pageSize) {
		final int[] page = {0,pageSize};
		List<IMMessage> messages = DhDB.getInstance().queryPage(IMMessage.class, "userName=? and toChatUsername=? and id<?",
				page, loginusername,tousername, lastId);
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) {
				messagesList.add(0, messages.get(i));
			}
		} else {
			messages = new ArrayList<IMMessage>();
		}
		return messages;
	}
	

	public void removeMessage(String messageId) {
		for (IMMessage msg : messagesList) {
			if (msg.getMsgId().equals(messageId)) {
				DhDB.getInstance().delete(msg);
				messagesList.remove(msg);
				break;
			}
		}
	}
	
	public void resetUnreadMsgCount() {
		ConversationManager.getInstance().removeUnreadMsgCount(tousername);
	}
	public void setExtField(String ext) {
	}

	/**
	 * 删除当前会话的所有消息
	 */
	public void deleteAllMsg() {
		messagesList.clear();
		DhDB.getInstance().delete(IMMessage.class,"userName=? and toChatUsername=?", loginusername,tousername);
	}
}
