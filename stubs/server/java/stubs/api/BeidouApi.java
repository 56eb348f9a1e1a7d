package stubs.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.api.ApiServer.Refused;
import stubs.api.ApiServer.User;

/**
 * Stand-in endpoints of the API for BeiDou cards: beidouList, navigation POST (add), PUT (remark,
 * current card) and DELETE. A user's cards are kept here (number -> remark); the current card is
 * the user's beidouId, as login gives it.
 */
public class BeidouApi {

	private final Map<String, Map<String, String>> cards = new ConcurrentHashMap<String, Map<String, String>>();

	public static void register(ApiServer api) {
		BeidouApi beidou = new BeidouApi();
		api.on("GET", "beidouList", call -> {
			User me = api.me(call);
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> card : beidou.of(me).entrySet()) {
				JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
				o.put("number", card.getKey());
				o.put("remark", card.getValue());
				o.put("isCurrent", card.getKey().equals(me.beidouId) ? "1" : "0");
				list.add(o);
			}
			return ApiServer.data(list);
		});
		api.on("POST", "navigation", call -> {
			User me = api.me(call);
			String number = call.get("number");
			if (number == null || !number.matches("\\d{6}")) {
				throw new Refused("北斗卡号格式不正确");
			}
			if (beidou.of(me).containsKey(number)) {
				throw new Refused("该北斗卡已添加");
			}
			beidou.of(me).put(number, call.get("remark") == null ? "" : call.get("remark"));
			beidou.current(me, number, call.get("isCurrent"));
			return ApiServer.message("添加成功");
		});
		api.on("PUT", "navigation", call -> {
			User me = api.me(call);
			String number = call.get("number");
			if (!beidou.of(me).containsKey(number) && !me.beidouId.equals(number)) {
				throw new Refused("北斗卡不存在");
			}
			if (call.get("remark") != null) {
				beidou.of(me).put(number, call.get("remark"));
			}
			beidou.current(me, number, call.get("isCurrent"));
			return ApiServer.message("修改成功");
		});
		api.on("DELETE", "navigation", call -> {
			User me = api.me(call);
			String number = call.get("number");
			if (beidou.of(me).remove(number) == null) {
				throw new Refused("北斗卡不存在");
			}
			beidou.current(me, number, "0");
			return ApiServer.message("删除成功");
		});
	}

	private Map<String, String> of(User user) {
		return cards.computeIfAbsent(user.id, id -> new LinkedHashMap<String, String>());
	}

	/** isCurrent "1" makes the card the user's current one; "0" takes it away if it was. */
	private void current(User me, String number, String isCurrent) {
		if ("1".equals(isCurrent)) {
			me.beidouId = number;
		} else if (number.equals(me.beidouId)) {
			me.beidouId = "";
		}
	}
}
