package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.hbs.beibouchat.utils.IdConversionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.api.ApiServer.Refused;
import stubs.api.ApiServer.User;
import stubs.im.ImServer;

/**
 * Stand-in for the API's endpoints of the me tab (part of the API stand-in): profile PUT (name,
 * gender, area, receiving), modifyAvatar and uploadStatus (the avatar goes to the IM stand-in's
 * file store and is served from there), areaList, unwrap and modifyPhone (change of phone, each
 * with its code), updateAndroidApk (the newest version and its file), suggestion, share and
 * phonesFriend (phone numbers matched against the users). Profile changes are the users' own
 * state in ApiServer, so a later login or getUser returns them.
 */
public class MeApi {

	/** The newest version updateAndroidApk offers, and whether updating to it is forced ("1"). */
	public static String apkVersion = "1.1";
	public static String apkForce = "0";
	/** user id -> the suggestions it sent */
	public static final Map<String, List<String>> suggestions = new ConcurrentHashMap<String, List<String>>();
	/** user id -> the avatar address offered to upload to, or the token that unwrap gave */
	private static final Map<String, String> avatars = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> unwraps = new ConcurrentHashMap<String, String>();

	static void register(ApiServer api) {
		final String store = "http://" + ImServer.HOST + ":" + ImServer.UPLOAD_PORT;
		final String apk = store + "/files/" + api.im.keep(new byte[200 * 1024]) + ".apk";
		api.on("PUT", "profile", call -> {
			User me = api.me(call);
			if (call.get("nickname") != null) {
				me.nickname = call.get("nickname");
			}
			if (call.get("gender") != null) {
				me.gender = call.get("gender");
				me.allowModifyGender = "0";
			}
			if (call.get("location") != null) {
				me.location = call.get("location");
			}
			if (call.get("isReceivedInfo") != null) {
				me.isReceivedInfo = call.get("isReceivedInfo");
			}
			return ApiServer.message("修改成功");
		});
		api.on("POST", "modifyAvatar", call -> {
			User me = api.me(call);
			String token = api.im.keep(new byte[0]);
			String address = store + "/files/" + token + "_" + call.get("compressX") + "x" + call.get("compressY") + ".jpg";
			avatars.put(me.id, address);
			JSONObject o = new JSONObject();
			o.put("upUrl", store + "/upload");
			o.put("token", token);
			o.put("doMain", address);
			JSONObject result = new JSONObject();
			result.put("data", o);
			return result;
		});
		api.on("POST", "uploadStatus", call -> {
			User me = api.me(call);
			if (!"0".equals(call.get("type")) || !String.valueOf(call.get("doMain")).equals(avatars.remove(me.id))) {
				throw new Refused("上传失败");
			}
			me.avatarUrl = call.get("doMain");
			return ApiServer.message("上传成功");
		});
		api.on("GET", "areaList", call -> {
			api.me(call);
			return JSON.parseObject("{\"data\":[{\"country\":\"中国\",\"provinceData\":["
					+ "{\"province\":\"北京\",\"cityData\":[\"北京\"]},"
					+ "{\"province\":\"湖北\",\"cityData\":[\"武汉\",\"宜昌\",\"襄阳\"]},"
					+ "{\"province\":\"广东\",\"cityData\":[\"广州\",\"深圳\"]}]},"
					+ "{\"country\":\"新加坡\",\"provinceData\":[{\"province\":\"新加坡\",\"cityData\":[\"新加坡\"]}]}]}");
		});
		api.on("POST", "unwrap", call -> {
			User me = api.me(call);
			if (call.get("verfication") == null || !call.get("verfication").equals(api.codeFor(me.phone))) {
				throw new Refused("验证码错误");
			}
			String token = UUID.randomUUID().toString();
			unwraps.put(me.id, token);
			JSONObject o = new JSONObject();
			o.put("token", token);
			return o;
		});
		api.on("POST", "modifyPhone", call -> {
			User me = api.me(call);
			String phone = call.get("phone");
			if (!String.valueOf(call.get("token")).equals(unwraps.get(me.id))) {
				throw new Refused("请先验证原手机号");
			}
			if (call.get("verfication") == null || !call.get("verfication").equals(api.codeFor(phone))) {
				throw new Refused("验证码错误");
			}
			if (api.byPhone(phone) != null) {
				throw new Refused("该手机号码已注册");
			}
			unwraps.remove(me.id);
			me.phone = phone;
			return ApiServer.message("修改成功");
		});
		api.on("GET", "updateAndroidApk", call -> {
			JSONObject o = new JSONObject();
			o.put("version", apkVersion);
			o.put("url", apk);
			o.put("remark", "修复了一些问题");
			o.put("force", apkForce);
			return o;
		});
		api.on("POST", "suggestion", call -> {
			User me = api.me(call);
			if (call.get("text") == null || call.get("text").trim().isEmpty()) {
				throw new Refused("请输入您宝贵的意见");
			}
			suggestions.computeIfAbsent(me.id, id -> new CopyOnWriteArrayList<String>()).add(call.get("text"));
			return ApiServer.message("提交成功");
		});
		api.on("GET", "share", call -> {
			User me = api.me(call);
			JSONObject o = new JSONObject();
			o.put("title", "BeidouChat");
			o.put("content", me.nickname + "邀请您使用BeidouChat");
			o.put("url", "http://www.share.example/shares?id=" + IdConversionUtils.toABC(me.id));
			o.put("imageUrl", store + "/files/logo.png");
			o.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return o;
		});
		api.on("POST", "phonesFriend", call -> {
			User me = api.me(call);
			JSONArray list = new JSONArray();
			for (Object phone : JSON.parseArray(call.get("phones"))) {
				User user = api.byPhone(String.valueOf(phone));
				if (user == me) {
					continue;
				}
				JSONObject o = new JSONObject();
				o.put("id", user == null ? "" : user.id);
				o.put("name", user == null ? "" : user.nickname);
				o.put("url", user == null ? "" : user.avatarUrl);
				o.put("phone", phone);
				o.put("status", user == null ? "0" : me.friends.contains(user.id) ? "2" : "1");
				list.add(o);
			}
			return ApiServer.data(list);
		});
	}
}
