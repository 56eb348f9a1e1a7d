/*
 * Reads the pending order id cached under cache_wxPayOrderId into Global.wxPayOrderId; when
 * nothing is cached, the global keeps its current value. The context argument is not used.
 */
package com.android.hbs.beibouchat.utils;

import android.content.Context;

import com.android.hbs.beibouchat.global.Global;
import com.yolanda.cache.CacheManager;

/**
 * The WeChat Pay order whose result is not known yet survives a restart in the cache.
 */
public class WxPayOrderUtil {

	public static void getCacheWxPayOrderId(Context context) {
		String orderId = new CacheManager().get("cache_wxPayOrderId", null);
		if (orderId != null) {
			Global.wxPayOrderId = orderId;
		}
	}
}
