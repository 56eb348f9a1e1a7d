package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Alipay's PayTask (not served), and for Alipay itself: billing is not rebuilt, so a
 * payment is answered unpaid (resultStatus 6001, cancelled). Only a test's own call of
 * answerPaid(true) makes it answer 9000 (paid); the orders so paid are what the API stand-in
 * credits, as Alipay's notice to the merchant's server would make it.
 */
public class PayTask {

	private static boolean answerPaid;
	private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

	/** Tests only: whether payments from now on are answered paid (false, the default: unpaid). */
	public static void answerPaid(boolean yes) {
		answerPaid = yes;
	}

	/** Whether Alipay answered the payment of this out_trade_no as paid. */
	public static boolean isPaid(String outTradeNo) {
		return paid.contains(outTradeNo);
	}

	public PayTask(Activity activity) {
	}

	/** Pays an order given as key="value" pairs joined by '&'; answers resultStatus={..};memo={..};result={..}. */
	public String pay(String payInfo) {
		Matcher order = Pattern.compile("out_trade_no=\"([^\"]*)\"").matcher(payInfo);
		// Only the presence of a sign pair is checked; Alipay verifies the signature and shows its
		// own payment screen.
		if (!answerPaid || !order.find() || !payInfo.contains("&sign=\"")) {
			return "resultStatus={6001};memo={操作已经取消。};result={}";
		}
		paid.add(order.group(1));
		return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		// Fixed, unlike Alipay's, which gives the SDK version.
		return "stand-in";
	}
}
