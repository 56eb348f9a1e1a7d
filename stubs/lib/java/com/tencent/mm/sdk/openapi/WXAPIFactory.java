package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the WeChat SDK (not served), and for WeChat itself: billing is not rebuilt, so a
 * payment is answered unpaid (errCode -1) by starting the app's .wxapi.WXPayEntryActivity with the
 * answer, as WeChat does. Only a test's own call of answerPaid(true) makes it answer paid; the
 * prepay ids so paid are what the API stand-in's order check finds paid.
 */
public class WXAPIFactory {

	private static boolean answerPaid;
	private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

	/** Tests only: whether payments from now on are answered paid (false, the default: unpaid). */
	public static void answerPaid(boolean yes) {
		answerPaid = yes;
	}

	/** Whether WeChat answered this order's payment as paid. */
	public static boolean isPaid(String prepayId) {
		return paid.contains(prepayId);
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			// True even without WeChat installed, unlike the SDK, which checks the device.
			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public int getWXAppSupportAPI() {
				return Build.PAY_SUPPORTED_SDK_INT;
			}

			public boolean sendReq(BaseReq req) {
				if (!(req instanceof PayReq)) {
					return false;
				}
				if (answerPaid) {
					paid.add(((PayReq) req).prepayId);
				}
				Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				answer.putExtra("stand-in.command", ConstantsAPI.COMMAND_PAY_BY_WX);
				answer.putExtra("stand-in.errCode", answerPaid ? 0 : -1);
				context.startActivity(answer);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Reads only this stub's own extras; the SDK parses the extras that WeChat puts in
				// its intent.
				if (intent == null || intent.getIntExtra("stand-in.command", 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
					return false;
				}
				BaseResp resp = new BaseResp() {
					public int getType() {
						return ConstantsAPI.COMMAND_PAY_BY_WX;
					}
				};
				resp.errCode = intent.getIntExtra("stand-in.errCode", -1);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
