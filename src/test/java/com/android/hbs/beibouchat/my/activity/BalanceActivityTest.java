/*
 * Robolectric tests for the balance screen and the bill history screen. Each test logs in a phone
 * number on the API server reached through Stand, seeds a balance, spending or paid top-ups there,
 * builds the activity, and polls with Stand.until because the screens fill their views from
 * asynchronous requests. Navigation is checked by reading the next started activity from the
 * activity's shadow. A failing network is simulated by pointing the default ProxySelector at a
 * closed local port; that swap is always undone in a finally block so later steps and tests run
 * online.
 */
package com.android.hbs.beibouchat.my.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.im.widget.xlistview.XListView;
import com.android.hbs.beidouchat.im.R;
import com.android.hbs.beidouchat.im.wxapi.WXPayEntryActivity;
import com.yolanda.nohttp.RequestMethod;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import stubs.api.ApiServer;
import stubs.api.PayApi;

@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {

	/**
	 * answerPaid is called on the PayTask class, so its answer is shared by every test; resetting
	 * it after each test keeps the paid answer set by the bill test from reaching the next one.
	 */
	@After
	public void unpaid() {
		PayTask.answerPaid(false);
	}

	@Test
	public void balanceShowsTheServersBalanceAndLeadsOn() {
		Stand.login("13900000911");
		// The server keeps "12.5" and the screen is expected to show two decimals, "12.50"; the
		// poll below waits for that text because the balance arrives asynchronously.
		Stand.api().byPhone("13900000911").balance = "12.5";
		BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		TextView money = (TextView) activity.findViewById(R.id.alance_money_tv);
		Stand.until(() -> "12.50".equals(money.getText().toString()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alance_moneyicon_tv).getVisibility());

		// getNextStartedActivity consumes the recorded intent, so the second check sees only the
		// intent started by the recharge button, not the bill history one.
		activity.findViewById(R.id.head_right_txv).performClick();
		assertEquals(BillHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.alance_recharge_btn).performClick();
		assertEquals(WXPayEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void billHistoryShowsSpendingAndTopUpsWithLoadMore() {
		Stand.login("13900000912");
		ApiServer.User me = Stand.api().byPhone("13900000912");
		// One spending record feeds the consumption tab, which is checked to hold exactly one row.
		PayApi.spend(me, "北斗消息3条", "0.90");
		PayTask.answerPaid(true);
		// Eleven paid top-ups with amounts 1 to 11: each order is created through the alipay
		// endpoint, and its traderNO is passed to PayTask as out_trade_no. Eleven is one more than
		// the first page of ten rows, so the last one appears only after a load-more.
		for (int i = 1; i <= 11; i++) {
			String order = JSON.parseObject(Stand.call("alipay", RequestMethod.POST, "amount", String.valueOf(i), "phone", me.phone))
					.getJSONObject("result").getString("traderNO");
			new PayTask(null).pay("out_trade_no=\"" + order + "\"&sign=\"s\"");
		}
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		BillHistoryActivity activity = Robolectric.buildActivity(BillHistoryActivity.class).setup().get();
		// Fragment 0 is the spending tab and fragment 1 is the top-up tab; both are read through
		// the activity's fragments list.
		ListView spent = (ListView) activity.fragments.get(0).getView().findViewById(R.id.consumptionrecord_listview);
		Stand.until(() -> spent.getAdapter().getCount() == 1);
		// Passing a null convertView makes the adapter inflate a fresh row, so the row's text can
		// be read without a layout pass.
		View row = spent.getAdapter().getView(0, null, spent);
		assertEquals("北斗消息3条", ((TextView) row.findViewById(R.id.critem_number_tv)).getText().toString());
		assertEquals("0.90", ((TextView) row.findViewById(R.id.critem_consumption_money_tv)).getText().toString());

		activity.findViewById(R.id.recharge_btn).performClick();
		XListView charged = (XListView) activity.fragments.get(1).getView().findViewById(R.id.rechargerecord_listview);
		// Ten rows is the first page; the header and the footer are excluded by rows.
		Stand.until(() -> rows(charged) == 10);
		// Position 0 is the XListView header, so position 1 is the first data row. It shows the
		// amount-11 top-up, which suggests the newest comes first, formatted as "11.00".
		row = charged.getAdapter().getView(1, null, charged);
		assertEquals("11.00", ((TextView) row.findViewById(R.id.rritem_money_tv)).getText().toString());
		assertEquals("支付宝", ((TextView) row.findViewById(R.id.pay_text)).getText().toString());
		assertEquals("充值", ((TextView) row.findViewById(R.id.rritem_name_tv)).getText().toString());

		// Header and footer are taken before going offline so that the same view objects are
		// clicked and watched later.
		View header = charged.getAdapter().getView(0, null, charged);
		View footer = charged.getAdapter().getView(charged.getAdapter().getCount() - 1, null, charged);
		// with the network down, a load-more or refresh that fails stops showing its progress
		ProxySelector online = ProxySelector.getDefault();
		// Port 1 on the loopback address has nothing listening, so every connection made through
		// this proxy fails.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try {
			// A footer click starts a load-more. A drag from y 10 to y 600 pulls the list down to
			// refresh. Each request fails, and the poll passes only once its progress bar is gone
			// again.
			footer.findViewById(R.id.xlistview_footer_content).performClick();
			Stand.until(() -> footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
			Stand.drag(charged, 0, 10, 0, 600);
			Stand.until(() -> header.findViewById(R.id.xlistview_header_progressbar).getVisibility() == View.GONE);
		} finally {
			ProxySelector.setDefault(online);
		}
		// Back online, the load-more fetches the eleventh top-up. The footer content is then
		// hidden because there is nothing left to load.
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		Stand.until(() -> rows(charged) == 11);
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());

		// A pull-to-refresh reloads only the first page, so the row count drops from 11 back to
		// 10.
		Stand.drag(charged, 0, 10, 0, 600);
		Stand.until(() -> rows(charged) == 10);
	}

	/** Rows between the list's header and footer. */
	private static int rows(ListView list) {
		// The adapter counts the header and the footer as items, so an adapter count of 12 gives
		// 10 data rows.
		return list.getAdapter().getCount() - 2;
	}
}
