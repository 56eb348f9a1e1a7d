package com.android.hbs.beibouchat.manager;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.StrangerUser;
import com.android.hbs.beibouchat.im.model.UnreadMessages;
import com.yolanda.db.DhDB;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IMessage管理器
 * @ClassName: ConversationManager
 */
public class ConversationManager {

	Map<String, IMConversation> iMConversationMap = new Hashtable<String, IMConversation>();

	Map<String,UnreadMessages> unreadMessages = new HashMap<String, UnreadMessages>();

	Map<String, String> uuidMap = Collections.synchronizedMap(new HashMap<String, String>());

	boolean allLoaded = false;

	/**
	 * 构造器
	 */
	private ConversationManager() {
		List<UnreadMessages> list = DhDB.getInstance().queryAll(
				UnreadMessages.class);
		for (UnreadMessages u : list) {
			unreadMessages.put(u.getChatId(), u);
		}
	}
	
	/**
	 * 单例
	 */
	private static class LazyHolder {
		private static final ConversationManager INSTANCE = new ConversationManager();
	}

	/**
	 * 单例模式
	 */
	public static final ConversationManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	public Map<String, String> getUuidMap() {
		return uuidMap;
	}

	/**
	 * 判断服务器端是否重复
	 */
	public boolean isFirstSeen(String uuid) {
		boolean flag = false;
		if (uuidMap.containsKey(uuid)) {
			flag = false;
		} else {
			uuidMap.put(uuid, null);
			flag = true;
		}
		return flag;
	}
	/**
	 * 删除会话
	 * @param toChatUsername				
	 * @param deleteMessages							
	 */
	public boolean deleteConversation(String toChatUsername, boolean isGroup,
			boolean deleteMessages) {
		if (toChatUsername != null) {
			removeUnreadMsgCount(toChatUsername);
			IMConversation sConversation = ConversationManager.getInstance()
					.getConversation(toChatUsername);
				sConversation.deleteAllMsg();
		}
		return deleteMessages;
	}

	/**
	 * 获得会话
	 * @param userName
	 * @return
	 */
	public IMConversation getConversation(String userName) {
		IMConversation conversation = null;
		if (iMConversationMap.containsKey(userName)) {
			conversation = iMConversationMap.get(userName);
		} else {
			conversation = new IMConversation(Global.getInstance()
					.getUserInfo().getId(), userName);
			iMConversationMap.put(userName, conversation);
		}
		return conversation;
	}
	
	/**
	 * 加载所有的会话
	 */
	public void loadAllConversations(){
		allLoaded = true;
		Map<String, IMUser> usermap = FriendsListManager.getInstance().getFriendsList();
		Iterator it = usermap.keySet().iterator();
		while (it.hasNext()) {
			String userName= (String)it.next();
			IMConversation conversation =  ConversationManager.getInstance().getConversation(userName);
			conversation.loadMoreMsgFromDB(Long.parseLong("999999999"),10);
		}
		Map<String, StrangerUser> map = FriendsListManager.getInstance().getStranger();
		Iterator its = map.keySet().iterator();
		while (its.hasNext()) {
			String userName = (String)its.next();
			IMConversation conversation =  ConversationManager.getInstance().getConversation(userName);
			conversation.loadMoreMsgFromDB(Long.parseLong("999999999"),10);
		}		
	}

	/**
	 * 返回会话集合 
	 * @return
	 */
	public Hashtable<String, IMConversation> getAllConversations() {
		if(allLoaded){
			return  (Hashtable<String, IMConversation>)iMConversationMap;
		}else{
			loadAllConversations();
			return  (Hashtable<String, IMConversation>)iMConversationMap;
		}
	}

	public int getUnreadMsgsCount() {
		int unreadMsgCountTotal = 0;
		if (iMConversationMap != null && iMConversationMap.keySet() != null) {
			Iterator<String> it = iMConversationMap.keySet().iterator();
			while (it.hasNext()) {
				String unid = it.next();
				unreadMsgCountTotal = unreadMsgCountTotal
						+ getUnreadMsgCount(unid);
			}
		}
		return unreadMsgCountTotal;
	}

	public int getUnreadMsgCount(String username) {
		String chatId = username + Global.getInstance().getUserInfo().getId();
		return unreadMessages.containsKey(chatId) ? unreadMessages.get(chatId)
				.getMsgCount() : 0;
	}

	public void removeUnreadMsgCount(String username) {
		String chatId = username + Global.getInstance().getUserInfo().getId();
		if (unreadMessages.containsKey(chatId)) {
			DhDB.getInstance().delete(unreadMessages.get(chatId));
			unreadMessages.remove(chatId);
		}
	}

	public void addUnreadMsgCount(String username, int unreadMsgCount) {
		String chatId = username + Global.getInstance().getUserInfo().getId();
		if (unreadMessages.containsKey(chatId)) {
			unreadMessages.get(chatId).setMsgCount(
					unreadMessages.get(chatId).getMsgCount() + unreadMsgCount);
			DhDB.getInstance().save(unreadMessages.get(chatId));
		} else {
			UnreadMessages unm = new UnreadMessages();
			unm.setChatId(chatId);
			unm.setMsgCount(unreadMsgCount);
			unreadMessages.put(chatId, unm);
			DhDB.getInstance().save(unm);
		}
	}

	/**
	 * 退出时 清楚数据
	 */
	public void clearChat() {
		iMConversationMap.clear();
		allLoaded = false;
		unreadMessages.clear();
		//清空数据库
		DhDB.getInstance().deleteAll(UnreadMessages.class);
		DhDB.getInstance().delete(IMMessage.class,"userName=?", Global.getInstance().getUserInfo().getId());
	}
}
