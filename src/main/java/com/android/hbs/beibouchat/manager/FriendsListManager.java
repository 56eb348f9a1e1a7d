package com.android.hbs.beibouchat.manager;

import android.annotation.SuppressLint;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.model.IMFriendInfo;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.StrangerUser;
import com.android.hbs.beibouchat.my.model.BlackListInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.CharacterParser;
import com.android.hbs.beibouchat.utils.HanziToPinyin;
import com.yolanda.db.DhDB;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表管理器
 * 
 * @ClassName: FriendsListManager
 */
public class FriendsListManager {

	// 陌生人列表
	private Map<String, StrangerUser> strangerUserMap = null;
	// 黑名单列表
	private Map<String, BlackListInfo> blackListInfoMap = null;
	// 好友列表
	private Map<String, IMUser> friendsListInfoMap = null;

	/**
	 * 单例
	 */
	public static final FriendsListManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	private static class LazyHolder {
		private static final FriendsListManager INSTANCE = new FriendsListManager();
	}

	/**
	 * 构造方法
	 */
	private FriendsListManager() {}

	/**
	 * 获得好友列表
	 * 
	 * @return
	 */
	public Map<String, IMUser> getFriendsList() {
		if (friendsListInfoMap == null) {
			List<IMUser> sImUsers = DhDB.getInstance().queryList(
					IMUser.class, "loginUserId = ?", Global.getInstance().getUserInfo().getId());
			if (sImUsers != null) {
				friendsListInfoMap = new HashMap<String, IMUser>();
				for (IMUser imUser : sImUsers) {
					friendsListInfoMap.put(imUser.getUsername(), imUser);
				}
			}
		}
		return friendsListInfoMap;
	}

	/**
	 * 根据ID获得用户的信息 
	 * @param userid
	 * @return
	 */
	public IMUser getUser(String userid) {
		Map<String, IMUser> map = getFriendsList();
		// 好友中进行查找
		IMUser user = map.get(userid);
		if (user == null) {// 没有在好友列表中找到
			Map<String, StrangerUser> mapStranger = getStranger();
			StrangerUser strangerUser = mapStranger.get(userid);

			if (strangerUser == null) {// 陌生人中也没有
				strangerUser = new StrangerUser();
				strangerUser.setUsername(userid);
				strangerUser.setNick("陌生人");
				updateStrangerUser(strangerUser, "1");

				user = new IMUser();
				user.setNick("陌生人");
				user.setUsername(userid);
				
				getHttpUser(userid);//网络获取用户信息
			} else {
				// 本地获取用户信息
				user = new IMUser();
				user.setUsername(strangerUser.getUsername());
				user.setLocation(strangerUser.getLocation());
				user.setNick(strangerUser.getNick());
				user.setAvatar(strangerUser.getAvatar());
				// 本地也没有该用户的信息 网络获取
				if (strangerUser.getStatus().equals("0")) {// 更新用户信息
					updateStrangerUser(strangerUser, "1");
					getHttpUser(strangerUser.getUsername());
				}
			}
		}
		return user;
	}

	/**修改陌生人数据库
	 * @param strangerUser
	 * @param status
	 */
	public void updateStrangerUser(StrangerUser strangerUser, String status) {
		strangerUser.setStatus(status);
		strangerUserMap.put(strangerUser.getUsername(), strangerUser);
		addStranger(strangerUser);
	}

	/** Http请求获取用户信息
	 * @param userid
	 */
	private void getHttpUser(final String userid) {
		Request<String> mRequest = NoHttp.createStringRequest("http://im.example:10009/api/v1/getUser",RequestMethod.GET);
		mRequest.add("id", userid);
		CallServer.getRequestInstance().add(null, 0, mRequest,
				new HttpListener<String>() {

					@Override
					public void onSucceed(int what, String string) {
						Map<String, StrangerUser> mapStranger = getStranger();
						StrangerUser strangerUser = mapStranger.get(userid);
						try {
							JSONObject userobj = new JSONObject(string);
							strangerUser.setAvatar(userobj.getString("url"));
							strangerUser.setLocation(userobj.getString("location"));
							strangerUser.setNick(userobj.getString("name"));
							updateStrangerUser(strangerUser, "2"); 
						} catch (JSONException e) {
							strangerUser.setStatus("0");
							updateStrangerUser(strangerUser, "0");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(int what, String url, Object tag,
							Exception exception, int responseCode,
							long networkMillis) {
						Map<String, StrangerUser> mapStranger = getStranger();
						StrangerUser strangerUser = mapStranger.get(userid);
						strangerUser.setStatus("0");
						updateStrangerUser(strangerUser, "0");
					}
				}, false, false);
	}

	/**
	 * 获得陌生人列表
	 * 
	 * @return
	 */
	public Map<String, StrangerUser> getStranger() {
		if (strangerUserMap == null) {
			strangerUserMap = new HashMap<String, StrangerUser>();

			List<StrangerUser> list = DhDB.getInstance().queryList(
					StrangerUser.class, "loginUserId = ?",
					Global.getInstance().getUserInfo().getId());
			if (list.size() > 0) {
				for (StrangerUser strangerUser : list) {
					strangerUserMap.put(strangerUser.getUsername(),
							strangerUser);
				}
			}
		}
		return strangerUserMap;
	}

	/**
	 * 添加陌生人
	 * @param strangerUser
	 */
	public void addStranger(StrangerUser strangerUser) {
		DhDB.getInstance().save(strangerUser);
	}

	/**
	 * 将陌生人加为好友
	 * 
	 * @param strangerUser
	 */
	public void strangerAddFriends(StrangerUser strangerUser) {
		IMUser imUser = new IMUser();
		imUser.setUsername(strangerUser.getUsername());
		imUser.setLocation(strangerUser.getLocation());
		imUser.setNick(strangerUser.getNick());
		imUser.setAvatar(strangerUser.getAvatar());
		addFriends(imUser);
		deleteStranger(strangerUser.getUsername());
	}

	/**
	 * 删除陌生人
	 * 
	 * @param userid
	 */
	public void deleteStranger(String userid) {
		// 删除陌生人列表中数据和数据库数据。不删除黑名单数据
		if (userid != null) {
			DhDB.getInstance().delete(
					StrangerUser.class,
					"username = ? and loginUserId = ?",
					userid,
					Global.getInstance().getUserInfo().getId()
			);
			getStranger().remove(userid);// 从列表中删除，不走黑名单数据
		}
	}

	/**
	 * 删除选中的好友
	 * 
	 * @param userid
	 */
	public void deleteFriends(String userid) {
		Map<String, IMUser> userlist = getFriendsList();
		userlist.remove(userid);// 删除map数据
		ConversationManager.getInstance().deleteConversation(userid, false,
				true);// 删除和该好友的聊天记录
		DhDB.getInstance().delete(IMUser.class,
				"username = ? and loginUserId = ?", userid,
				Global.getInstance().getUserInfo().getId());// 删除该好友;
	}

	/**
	 * 获得所有好友的信息
	 * @return
	 */
	public Map<String, IMUser> getFriends() {
		return getFriendsList();
	}

	/**
	 * 更新选择的好友 
	 * @param user
	 */
		public void updateFriends(IMUser user) {
			setUserHeader(user.getNick(), user);
			friendsListInfoMap.put(user.getUsername(), user);
			DhDB.getInstance().save(user);
		}
	
	/**
	 * 添加用户
	 * @param imUser 用户信息
	 */
	public void addFriends(IMUser imUser) {
		Map<String, IMUser> userlist = getFriendsList();
		imUser.setLoginUserId(Global.getInstance().getUserInfo().getId());
		setUserHeader(imUser.getNick(), imUser);
		userlist.put(imUser.getUsername(), imUser);
		friendsListInfoMap = userlist;
		DhDB.getInstance().save(imUser);
		deleteStranger(imUser.getUsername());// 删除陌生人
	}

	/**
	 * 获得所有黑名单列表
	 * 
	 * @return
	 */
	public Map<String, BlackListInfo> getBlackList() {
		if (blackListInfoMap == null) {
			blackListInfoMap = new HashMap<String, BlackListInfo>();
			List<BlackListInfo> list = DhDB.getInstance().queryList(
					BlackListInfo.class, "loginUserId = ?",
					Global.getInstance().getUserInfo().getId());
			if (list.size() > 0) {
				for (BlackListInfo blackListInfo : list) {
					blackListInfoMap.put(blackListInfo.getId(), blackListInfo);
				}
			}
		}
		return blackListInfoMap;
	}

	/**
	 * 删除黑名单
	 * 
	 * @param userid
	 */
	public void deleteBlackUser(String userid) {
		BlackListInfo blackListInfo = getBlackList().get(userid);
		DhDB.getInstance().delete(blackListInfo);
		blackListInfoMap.remove(userid);
	}

	/**
	 * 添加黑名单 
	 * @param userid
	 */
	public void addBlacklist(String userid) {
		BlackListInfo blackListInfo = new BlackListInfo();
		Map<String, IMUser> userlist = getFriendsList();
		IMUser user = userlist.get(userid);
		if (user != null) {// 在好友列表中找到数据并删除
			blackListInfo.setAvatarUrl(user.getAvatar());
			blackListInfo.setId(user.getUsername());
			blackListInfo.setLocation(user.getLocation());
			blackListInfo.setLoginUserId(user.getLoginUserId());
			blackListInfo.setName(user.getToNick());
			blackListInfo.setFirstLetter(user.getHeader());
			getBlackList().put(blackListInfo.getId(), blackListInfo);
			DhDB.getInstance().save(blackListInfo);
			deleteFriends(userid);
		} else {// 在陌生人列表中找
			Map<String, StrangerUser> map = getStranger();
			StrangerUser strangerUser = map.get(userid);
			blackListInfo.setAvatarUrl(strangerUser.getAvatar());
			blackListInfo.setId(strangerUser.getUsername());
			blackListInfo.setLocation(strangerUser.getLocation());
			blackListInfo.setLoginUserId(strangerUser.getLoginUserId());
			blackListInfo.setName(strangerUser.getNick());
			filledData(blackListInfo);
			getBlackList().put(blackListInfo.getId(), blackListInfo);
			DhDB.getInstance().save(blackListInfo);
		}
	}


	/**
	 * 获取黑名单列表
	 */
	public List<BlackListInfo> getBlacklist() {
		if (blackListInfoMap == null) {
			blackListInfoMap = new HashMap<String, BlackListInfo>();
		}
		List<BlackListInfo> blackList = DhDB.getInstance().queryList(
				BlackListInfo.class, "loginUserId = ?",
				Global.getInstance().getUserInfo().getId());
		for (BlackListInfo blackListInfo : blackList) {
			blackListInfoMap.put(blackListInfo.getId(), blackListInfo);
		}
		return blackList;
	}

	/**
	 * 联网返回黑名单
	 * @param blackListInfos
	 */
	public void loadBlackList(List<BlackListInfo> blackListInfos) {
		String loginUserId = Global.getInstance().getUserInfo().getId();
		if (blackListInfoMap == null) {
			blackListInfoMap = new HashMap<String, BlackListInfo>();
		}
		blackListInfoMap.clear();
		for (BlackListInfo blackListInfo : blackListInfos) {
			filledData(blackListInfo);
			blackListInfo.setLoginUserId(loginUserId);
			blackListInfoMap.put(blackListInfo.getId(), blackListInfo);
			DhDB.getInstance().save(blackListInfo);
		}
	}

	/**
	 * 联网获得好友列表
	 * @param friendInfos
	 */
	public void loadFriendList(List<IMFriendInfo> friendInfos) {
		String loginUserId = Global.getInstance().getUserInfo().getId();
		if (friendsListInfoMap == null) {
			friendsListInfoMap = new HashMap<String, IMUser>();
		}
		friendsListInfoMap.clear();
		for(IMFriendInfo imf : friendInfos){
			IMUser user = new IMUser();
			user.setNick(imf.getFriendName());
			user.setUsername(imf.getFriendId());
			user.setAvatar(imf.getFriendUrl());
			user.setLocation(imf.getLocation());
			user.setRemark(imf.getRemark());
			user.setPhone(imf.getPhone());
			user.setHeader(imf.getFirstLetter());
			user.setLoginUserId(loginUserId);
			friendsListInfoMap.put(user.getUsername(), user);
			DhDB.getInstance().save(user);
		}
	}

	/**为新添加的好友设置首字母
	 * @param nick
	 * @param user
	 */
	protected void setUserHeader(String nick, IMUser user) {
		if (nick.equals("")) {
			user.setHeader("#");
			return;
		}
		String pinyin = CharacterParser.getInstance().getSpelling(nick);
		String headerName = HanziToPinyin.getInstance().get(nick.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
		String sortString = pinyin.substring(0, 1).toUpperCase();
		char header = headerName.toLowerCase().charAt(0);
		if (headerName.matches("[A-Z]")) {
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			} else {
				if (Character.isDigit(headerName.charAt(0)))
					user.setHeader("#");
				else
					user.setHeader(sortString.toUpperCase());
			}
		} else {
			user.setHeader("#");
		}
	}

	/**为黑名单列表设置首字母
	 * @param blackListInfo
	 */
	@SuppressLint("DefaultLocale")
	private void filledData(BlackListInfo blackListInfo) {
		if (!blackListInfo.getName().equals("")) {
			String pinyin = CharacterParser.getInstance().getSpelling(blackListInfo.getName());
			String headerName = HanziToPinyin.getInstance().get(blackListInfo.getName().substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
			String sortString = pinyin.substring(0, 1).toUpperCase();
			char header = headerName.toLowerCase().charAt(0);
			if (headerName.matches("[A-Z]")) {
				if (header < 'a' || header > 'z')
					blackListInfo.setFirstLetter("#");
				else {
					if (Character.isDigit(headerName.charAt(0)))
						blackListInfo.setFirstLetter("#");
					else
						blackListInfo.setFirstLetter(sortString.toUpperCase());
				}
			} else {
				blackListInfo.setFirstLetter("#");
			}
		}
	}
}
