package stubs.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the API's payment endpoints (part of the API stand-in): wechatPay and alipay make
 * top-up orders for a phone, wechat checks an order, balance, chargedList and consumedList read
 * the same state. An order is credited to the phone's user once WeChat or Alipay (their stand-ins,
 * which answer unpaid unless a test says otherwise) report it paid, as their notices would.
 */
public class PayApi {

	/** platform "0" WeChat, "1" Alipay; payId is WeChat's prepay id or Alipay's out_trade_no. */
	static class Order {
		String id, payer, recipient, platform, payId, time;
		BigDecimal amount;
		boolean settled;
		long seq;
	}

	private static final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
	/** user id -> spendings, newest first */
	private static final Map<String, List<JSONObject>> consumed = new ConcurrentHashMap<String, List<JSONObject>>();
	private static String alipayKey;
	private static long orderCount;

	static void register(ApiServer api) {
		api.on("POST", "wechatPay", call -> {
			Order order = order(api, call, "0", "wx" + UUID.randomUUID().toString().replace("-", ""));
			JSONObject o = new JSONObject();
			o.put("orderId", order.id);
			o.put("appid", "wx0000000000000000");
			o.put("partnerid", "1900000000");
			o.put("prepayid", order.payId);
			o.put("package", "Sign=WXPay");
			o.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
			o.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			// The sign is an uppercase MD5 of the prepay id, nonce and timestamp run together.
			// WeChat Pay's app signature differs: it is taken over all six fields as sorted
			// key=value pairs joined by &, with the merchant's API key appended, so WeChat would
			// not accept this one.
			o.put("sign", md5(order.payId + o.getString("noncestr") + o.getString("timestamp")));
			return o;
		});
		api.on("POST", "alipay", call -> {
			Order order = order(api, call, "1", String.valueOf(System.currentTimeMillis()) + (int) (Math.random() * 1000));
			JSONObject o = new JSONObject();
			o.put("traderNO", order.payId);
			o.put("partner", "2088000000000000");
			o.put("seller", "pay@bd.example");
			// This is a 1024-bit RSA private key generated once per JVM and given to every caller.
			// Alipay only accepts order info signed with the key the merchant registered, so a
			// signature made with this key would not verify there.
			o.put("privateKey", alipayKey());
			o.put("subject", "余额充值");
			o.put("productDescription", "为" + call.get("phone") + "充值");
			o.put("amount", order.amount.toPlainString());
			o.put("notifyUrl", "http://api.example:10009/dipper/api/v1/alipayNotify");
			return o;
		});
		api.on("POST", "wechat", call -> {
			Order order = orders.get(String.valueOf(call.get("token")));
			if (order == null || !order.payer.equals(api.me(call).id)) {
				throw new ApiServer.Refused("订单不存在");
			}
			settle(api);
			JSONObject o = new JSONObject();
			o.put("chargedStatus", order.settled ? "1" : "0");
			return o;
		});
		api.on("GET", "balance", call -> {
			ApiServer.User me = api.me(call);
			settle(api);
			JSONObject o = new JSONObject();
			o.put("balance", me.balance);
			return o;
		});
		api.on("GET", "chargedList", call -> {
			ApiServer.User me = api.me(call);
			settle(api);
			List<Order> mine = new ArrayList<Order>();
			for (Order order : orders.values()) {
				if (order.settled && order.payer.equals(me.id)) {
					mine.add(order);
				}
			}
			mine.sort((a, b) -> Long.compare(b.seq, a.seq));
			int page = call.get("page") == null ? 1 : Integer.parseInt(call.get("page"));
			JSONArray list = new JSONArray();
			for (Order order : mine.subList(Math.min(mine.size(), (page - 1) * 10), Math.min(mine.size(), page * 10))) {
				JSONObject o = new JSONObject();
				o.put("time", order.time);
				o.put("money", order.amount.toPlainString());
				o.put("name", order.recipient.equals(me.id) ? "" : api.user(order.recipient).nickname);
				o.put("platform", order.platform);
				list.add(o);
			}
			return ApiServer.data(list);
		});
		api.on("GET", "consumedList", call -> {
			List<JSONObject> list = consumed.get(api.me(call).id);
			return ApiServer.data(list == null ? new JSONArray() : new JSONArray(new ArrayList<Object>(list)));
		});
	}

	/** Charges a user for what was used (BeiDou messages sent), as the message service does. */
	public static synchronized void spend(ApiServer.User user, String what, String money) {
		Date now = new Date();
		user.balance = new BigDecimal(user.balance).subtract(new BigDecimal(money)).setScale(2, RoundingMode.HALF_UP).toPlainString();
		JSONObject o = new JSONObject();
		o.put("month", new SimpleDateFormat("M月").format(now));
		o.put("date", new SimpleDateFormat("MM-dd HH:mm").format(now));
		o.put("number", what);
		o.put("money", money);
		consumed.computeIfAbsent(user.id, id -> new ArrayList<JSONObject>()).add(0, o);
	}

	private static Order order(ApiServer api, ApiServer.Call call, String platform, String payId) throws ApiServer.Refused {
		ApiServer.User me = api.me(call);
		ApiServer.User recipient = api.byPhone(call.get("phone"));
		if (call.get("phone") == null || call.get("phone").isEmpty()) {
			throw new ApiServer.Refused("请输入手机号码");
		}
		if (recipient == null) {
			throw new ApiServer.Refused("该手机号码未注册");
		}
		Order order = new Order();
		try {
			order.amount = new BigDecimal(call.get("amount")).setScale(2, RoundingMode.HALF_UP);
		} catch (RuntimeException e) {
			throw new ApiServer.Refused("请输入正确的金额");
		}
		if (order.amount.signum() <= 0) {
			throw new ApiServer.Refused("请输入正确的金额");
		}
		order.id = UUID.randomUUID().toString();
		order.seq = ++orderCount;
		order.payer = me.id;
		order.recipient = recipient.id;
		order.platform = platform;
		order.payId = payId;
		orders.put(order.id, order);
		return order;
	}

	/** Credits every order WeChat or Alipay reports paid. */
	private static synchronized void settle(ApiServer api) throws ApiServer.Refused {
		for (Order order : orders.values()) {
			if (!order.settled && (order.platform.equals("0") ? WXAPIFactory.isPaid(order.payId) : PayTask.isPaid(order.payId))) {
				ApiServer.User recipient = api.user(order.recipient);
				recipient.balance = new BigDecimal(recipient.balance).add(order.amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
				order.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
				order.settled = true;
			}
		}
	}

	private static synchronized String alipayKey() throws ApiServer.Refused {
		if (alipayKey == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				alipayKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
			} catch (Exception e) {
				throw new ApiServer.Refused(e.getMessage());
			}
		}
		return alipayKey;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
