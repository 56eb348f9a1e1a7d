/*
 * Splits the raw text at ';' and keeps the content inside the braces of resultStatus and result;
 * other keys such as memo are skipped. A null or empty input leaves both fields null.
 */
package com.android.hbs.beidouchat.im.pay.alipay;

import android.text.TextUtils;

/**
 * Alipay's answer to a payment, read from resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String param : rawResult.split(";")) {
			if (param.startsWith("resultStatus={")) {
				resultStatus = value(param);
			} else if (param.startsWith("result={")) {
				result = value(param);
			}
		}
	}

	private static String value(String param) {
		// Takes the text between the first '{' and the last '}', so "result={a}b}" gives "a}b".
		return param.substring(param.indexOf('{') + 1, param.lastIndexOf('}'));
	}

	/** 9000 paid, 8000 being confirmed, anything else not paid. */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
