package com.android.hbs.beibouchat.manager;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class WhetherFriendsOnline {
	static WhetherFriendsOnline friendsOnline;
	Map<String, Boolean> friendsStatus = new HashMap<String, Boolean>();
	private boolean isQuery = false;

	private WhetherFriendsOnline() {
	}

	public static WhetherFriendsOnline getInstance() {
		if (friendsOnline == null) {
			friendsOnline = new WhetherFriendsOnline();
		}
		return friendsOnline;
	}

	public void setQuery(boolean isQuery) {
		this.isQuery = isQuery;
	}

	public void addAllFriendsStatus(Map<String, Boolean> friendsStatus) {
		this.friendsStatus.putAll(friendsStatus);
	}

	public void addFriendsStatus(String userId, Boolean online) {
		this.friendsStatus.put(userId, online);
	}

	public void clearFriendsStatus() {
		this.friendsStatus.clear();
	}

	public Boolean getFriendsStatus(String userid, Context context) {
		if (!isQuery) {
			Intent intent = new Intent();
			intent.setAction("com.android.hbs.beidouchat.action.LINKE_STATE");
			context.sendBroadcast(intent);
		}
		Boolean status = friendsStatus.get(userid);
		if (status == null) {
			status = false;
		}
		return status;
	}
}
