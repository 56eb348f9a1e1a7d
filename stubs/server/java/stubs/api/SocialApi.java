package stubs.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the API's endpoints of friends and the blacklist, which can't be had: searchUser,
 * friend (POST add, DELETE remove, PUT remark), blackName (POST add, DELETE remove) and
 * complaintsUser. Friendships and blacklists are the users' own state in ApiServer; reports are
 * kept here by reporting user.
 */
public class SocialApi {

	/** reporting user id -> the reports it made, as "reported id:type" */
	public static final Map<String, List<String>> complaints = new ConcurrentHashMap<String, List<String>>();

	static void register(ApiServer api) {
		api.on("GET", "searchUser", call -> {
			ApiServer.User me = api.me(call);
			String text = call.get("searchText");
			JSONArray list = new JSONArray();
			for (ApiServer.User user : api.users.values()) {
				if (user != me && text != null && !text.isEmpty()
						&& (text.equals(user.phone) || (user.nickname != null && user.nickname.contains(text)))) {
					JSONObject o = new JSONObject();
					o.put("id", user.id);
					o.put("name", user.nickname);
					o.put("url", user.avatarUrl);
					o.put("phone", user.phone);
					o.put("location", user.location);
					o.put("isMyFriend", me.friends.contains(user.id) ? "1" : "0");
					o.put("isInBlackList", me.blacklist.contains(user.id) ? "1" : "0");
					list.add(o);
				}
			}
			return ApiServer.data(list);
		});
		api.on("POST", "friend", call -> {
			ApiServer.User me = api.me(call);
			ApiServer.User other = api.user(call.get("userId"));
			me.blacklist.remove(other.id);
			api.befriend(me, other);
			return ApiServer.message("添加成功");
		});
		api.on("DELETE", "friend", call -> {
			ApiServer.User me = api.me(call);
			ApiServer.User other = api.user(call.get("userId"));
			unfriend(me, other);
			return ApiServer.message("删除成功");
		});
		api.on("PUT", "friend", call -> {
			ApiServer.User me = api.me(call);
			ApiServer.User other = api.user(call.get("userId"));
			if (!me.friends.contains(other.id)) {
				throw new ApiServer.Refused("对方不是您的好友");
			}
			me.remarks.put(other.id, call.get("remark") == null ? "" : call.get("remark"));
			return ApiServer.message("修改成功");
		});
		api.on("POST", "blackName", call -> {
			ApiServer.User me = api.me(call);
			ApiServer.User other = api.user(call.get("id"));
			me.blacklist.add(other.id);
			unfriend(me, other);
			return ApiServer.message("已加入黑名单");
		});
		api.on("DELETE", "blackName", call -> {
			ApiServer.User me = api.me(call);
			me.blacklist.remove(api.user(call.get("id")).id);
			return ApiServer.message("已移出黑名单");
		});
		api.on("POST", "complaintsUser", call -> {
			ApiServer.User me = api.me(call);
			ApiServer.User other = api.user(call.get("userId"));
			complaints.computeIfAbsent(me.id, id -> new CopyOnWriteArrayList<String>()).add(other.id + ":" + call.get("type"));
			return ApiServer.message("举报成功");
		});
	}

	private static void unfriend(ApiServer.User a, ApiServer.User b) {
		a.friends.remove(b.id);
		b.friends.remove(a.id);
		a.remarks.remove(b.id);
	}
}
