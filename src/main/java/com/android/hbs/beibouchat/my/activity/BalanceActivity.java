/*
 * Shows the account balance and refreshes it every time the screen comes to the front. Each
 * onResume calls WxPayOrderUtil.getCacheWxPayOrderId and then sends a GET for the balance. On
 * success the "balance" value is formatted with BalanceUtil, shown in large text and stored in
 * Global's user info. An empty value switches to a smaller "query to the balance" message. The
 * header's right button opens BillHistoryActivity, and recharge opens WXPayEntryActivity.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.BalanceUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beibouchat.utils.WxPayOrderUtil;
import com.android.hbs.beidouchat.im.R;
import com.android.hbs.beidouchat.im.wxapi.WXPayEntryActivity;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 余额
 */
public class BalanceActivity extends BaseActivity implements HttpListener<String>,
        HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator {
    private Context mContext;
    private HbsHeader mTitle;

    private TextView moneyTv;
    private TextView moneyiconTv;

    /**
     * Recreated on every getBalance call; only the latest request is kept.
     */
    private Request<String> mRequest_balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_balance_activity);
        initViews();
    }

    private void initViews() {
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        moneyiconTv = (TextView) findViewById(R.id.alance_moneyicon_tv);
        moneyTv = (TextView) findViewById(R.id.alance_money_tv);
    }

    /**
     * 充值
     *
     * @param v
     */
    public void recharge(View v) {
        Intent rechargeIntent = new Intent(mContext, WXPayEntryActivity.class);
        startActivity(rechargeIntent);
    }

    /**
     * 查询余额
     */
    private void getBalance() {
        mRequest_balance = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/balance", RequestMethod.GET);
        // Request code 0 is the only request this screen makes; the final false keeps the loading
        // prompt hidden.
        CallServer.getRequestInstance().add(mContext, 0, mRequest_balance, this, true, false);
    }

    @Override
    public void onSucceed(int what, String response) {
        // The request code is ignored, since the balance query is the only request sent from here.
        balanceResult(response);
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

        if (responseCode == 9999) {
            try {
                // For code 9999 the exception message is parsed as JSON with a "message" field. If
                // it is not JSON, the JSONException is caught and no toast appears.
                JSONObject jsonObject = new JSONObject(exception.getMessage());
                String message = jsonObject.getString("message");
                ToastUtil.show(mContext, message, ToastUtil.LENGTH_LONG);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void balanceResult(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // getString throws when "balance" is missing; the empty catch below then leaves the
            // views unchanged.
            String rawBalance = obj.getString("balance");
            if (rawBalance != null && !rawBalance.equals("")) {
                // The formatted string is copied into Global's user info so it is also available
                // outside this screen.
                String balance = BalanceUtil.convertDouble(rawBalance);
                moneyiconTv.setVisibility(View.VISIBLE);
                // Size 36 is used for the amount and 15 for the fallback message. The currency
                // icon is shown only with an amount.
                moneyTv.setTextSize(36);
                moneyTv.setText(balance);
                Global.getInstance().getUserInfo().setBalance(balance);
            } else {
                moneyiconTv.setVisibility(View.GONE);
                moneyTv.setTextSize(15);
                moneyTv.setText(R.string.query_to_the_balance);
            }
        } catch (JSONException exception) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WxPayOrderUtil.getCacheWxPayOrderId(mContext);
        // Runs on every resume, so coming back from WXPayEntryActivity shows the updated balance.
        getBalance();
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 16936;
        obj.mTitle = this.getString(R.string.mine_remaining);
        // The right header text leads to the bill history; the tap is handled in OnChildClick
        // under RIGHT_ID.
        obj.mRightStr = mContext.getString(R.string.history_bill);
        obj.mListener = this;

    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;

    }

    @Override
    public boolean OnChildClick(View v) {
        int tag = (Integer) v.getTag();
        switch (tag) {
            case HbsHeader.LEFT_ID:
                finish();
                break;
            case HbsHeader.RIGHT_ID:
                Intent historyIntent = new Intent(mContext, BillHistoryActivity.class);
                startActivity(historyIntent);
                break;
        }
        return false;
    }
}
