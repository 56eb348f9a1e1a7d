/*
 * Lets the user report another user under one of four categories and submit the report. Each of
 * the four selector methods sets reportType and shows only the check image for its category; all
 * take a View, the form of an onClick handler. The header's right button calls reportUser, which
 * posts the target userId and the chosen type. On success the screen shows a thank-you toast and
 * closes.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

public class ReportActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator,
        HttpListener<String> {

    private HbsHeader mTitle;
    private Context mContext;
    private RelativeLayout reportPornRela, reportAdvertisingRela, reportPoliticalRela, reportRumorRela;
    private ImageView pornImage, advertisingImage, politicalImage, rumorImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.im_report_activity);

        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);

        setImmerseLayout(findViewById(R.id.head_title_bar_il));

        reportPornRela = (RelativeLayout) findViewById(R.id.linear_report_porn);
        reportAdvertisingRela = (RelativeLayout) findViewById(R.id.linear_report_advertising);
        reportPoliticalRela = (RelativeLayout) findViewById(R.id.linear_report_political);
        reportRumorRela = (RelativeLayout) findViewById(R.id.linear_report_rumor);

        pornImage = (ImageView) findViewById(R.id.image_porn);
        advertisingImage = (ImageView) findViewById(R.id.image_advertising);
        politicalImage = (ImageView) findViewById(R.id.image_political);
        rumorImage = (ImageView) findViewById(R.id.image_rumor);

        // Missing extras become empty strings. SetTheDataActivity passes status "0" and the
        // reported contact's id.
        status = getIntent().getStringExtra("status") != null ? getIntent().getStringExtra("status") : "";// 好友为0
        userId = getIntent().getStringExtra("userId") != null ? getIntent().getStringExtra("userId") : "";// 用户id

    }

    String status, userId;
    /**
     * Starts at "0", so a submit with no category tapped reports under that first category.
     */
    String reportType = "0";// 举报类型 (0:色情,1:广告,2:反动政治,3:造谣)

    private Request<String> request_reportUser;

    /**
     * Sent with what = 0, the only case onSucceed handles.
     */
    public void reportUser() {
        request_reportUser = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/complaintsUser",
                RequestMethod.POST);
        request_reportUser.add("userId", userId);
        request_reportUser.add("type", reportType);
        CallServer.getRequestInstance().add(mContext, 0, request_reportUser, ReportActivity.this, true, true);
    }

    /**
     * Each selector shows exactly one of the four check images. For example, advertising sets "1"
     * and leaves only advertisingImage visible.
     */
    public void porn(View view) {
        reportType = "0";
        pornImage.setVisibility(View.VISIBLE);
        advertisingImage.setVisibility(View.INVISIBLE);
        politicalImage.setVisibility(View.INVISIBLE);
        rumorImage.setVisibility(View.INVISIBLE);
    }

    public void advertising(View view) {
        reportType = "1";
        pornImage.setVisibility(View.INVISIBLE);
        advertisingImage.setVisibility(View.VISIBLE);
        politicalImage.setVisibility(View.INVISIBLE);
        rumorImage.setVisibility(View.INVISIBLE);
    }

    public void political(View view) {
        reportType = "2";
        pornImage.setVisibility(View.INVISIBLE);
        advertisingImage.setVisibility(View.INVISIBLE);
        politicalImage.setVisibility(View.VISIBLE);
        rumorImage.setVisibility(View.INVISIBLE);
    }

    public void rumor(View view) {
        reportType = "3";
        pornImage.setVisibility(View.INVISIBLE);
        advertisingImage.setVisibility(View.INVISIBLE);
        politicalImage.setVisibility(View.INVISIBLE);
        rumorImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 16936;
        // The right-side text is the submit label, and tapping it arrives in OnChildClick as
        // RIGHT_ID.
        obj.mRightStr = context.getString(R.string.security_submit);
        obj.mTitle = context.getString(R.string.report);
        obj.mListener = this;
    }

    /**
     * The passed header is ignored here; mTitle stays the one found in onCreate.
     */
    @Override
    public void getTitle(HbsHeader title) {
    }

    @Override
    public boolean OnChildClick(View v) {
        int tag = (Integer) v.getTag();
        switch (tag) {
            case HbsHeader.LEFT_ID:
                finish();
                break;
            case HbsHeader.RIGHT_ID:
                // Submits whatever reportType holds at the time of the tap.
                reportUser();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onSucceed(int what, String response) {
        switch (what) {
            case 0:
                // The blank lines around the thanks text pad the toast vertically.
                ToastUtil.show(mContext, " \n\n" + mContext.getString(R.string.thanks_report) + "\n\n ", ToastUtil.LENGTH_LONG);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only response code 9999 produces a toast; other failures leave the screen as it is, so
        // the user can retry.
        if (responseCode == 9999) {
            ToastUtil.show(mContext, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
        }
    }

}
