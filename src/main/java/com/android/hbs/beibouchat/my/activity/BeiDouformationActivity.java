/*
 * Shows the latest BeiDou position fix held by the BeiDouManager singleton: coordinates, speed,
 * heading, date, time and status. The views are filled once in initViews and then again on every
 * "com.android.hbs.beidouchat.action.LOCATION" broadcast. The receiver ignores the intent's
 * contents and simply re-reads the manager. While the screen exists the manager's show flag is
 * true, and onDestroy sets it back to false after unregistering the receiver.
 */
package com.android.hbs.beibouchat.my.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.model.BeiDouInformation;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beidouchat.im.R;

/**
 * 
* @Description: 北斗定位信息
 */
@SuppressLint("ResourceAsColor") 
public class BeiDouformationActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,
        HbsHeader.TitleCreator
{

	private HbsHeader mTitle;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private BeiDouformationReceiver receiver;//收到消息更新UI
	private TextView beiDouWZN;//纬度
	private TextView beiDouWZE;//经度
	private TextView beiDouSD;//速度
	private TextView beiDouHX;//航向
	private TextView beiDouRQ;//日期
	private TextView beiDouSJ;//时间
	private TextView beiDouZT;//状态

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_beidou_formation_activity);
		initViews();
		receiver = new BeiDouformationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.hbs.beidouchat.action.LOCATION");
		registerReceiver(receiver, filter);
		// Stays true for the screen's whole lifetime and is reset in onDestroy.
		BeiDouManager.getInstance().setShow(true);
	}
	private void initViews()
	{
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		beiDouWZN = (TextView) findViewById(R.id.bei_bou_formation_wzn);
		beiDouWZE = (TextView) findViewById(R.id.bei_bou_formation_wze);
		beiDouSD = (TextView) findViewById(R.id.bei_bou_formation_sd);
		beiDouHX = (TextView) findViewById(R.id.bei_bou_formation_hx);
		beiDouRQ = (TextView) findViewById(R.id.bei_bou_formation_rq);
		beiDouSJ = (TextView) findViewById(R.id.bei_bou_formation_sj);
		beiDouZT = (TextView) findViewById(R.id.bei_bou_formation_zt);
		// Fills the fields at once, instead of waiting for the first broadcast.
		setData();
	}

	private void setData()
	{
		BeiDouInformation douInformation = BeiDouManager.getInstance().getBeiDouInformation();
		// A null result means there is no fix yet, and the TextViews keep their layout defaults.
		if (douInformation != null) {
			beiDouWZN.setText(douInformation.getLocationNS());
			beiDouWZE.setText(douInformation.getLocationE());
			beiDouSD.setText(douInformation.getSpeed());
			beiDouHX.setText(douInformation.getAzimuth());
			beiDouRQ.setText(douInformation.getDate());
			beiDouSJ.setText(douInformation.getTime());
			// A true status shows the locating text in the primary text color; a false status
			// shows the cannot-locate text in red.
			if (douInformation.getStatus()) {
				beiDouZT.setText("定位中");
				beiDouZT.setTextColor(getResources().getColor(R.color.primary_text_background));
			} else {
				beiDouZT.setText("无法定位");
				beiDouZT.setTextColor(getResources().getColor(R.color.red));
			}

		}
	}

	public class BeiDouformationReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// onReceive runs on the main thread for a receiver registered this way, so setData can
			// update the TextViews directly.
			setData();
		}

	}

	@Override
	public void onDestroy()
	{
		// Unregistering first stops further broadcasts from reaching setData while the activity is
		// being torn down.
		unregisterReceiver(receiver);
		receiver = null;
		BeiDouManager.getInstance().setShow(false);
		super.onDestroy();
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj)
	{
		obj.style = 552;
		obj.mTitle = context.getString(R.string.mine_location);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title)
	{
		mTitle = title;
	}

	@Override
	public boolean OnChildClick(View v)
	{
		// The tag is an Integer set by HbsHeader; only LEFT_ID has an action, and every other tag
		// falls through to default.
		int tag = (Integer) v.getTag();
		switch (tag) {
			case HbsHeader.LEFT_ID:
				finish();
				break;
			default :
				break;

		}
		return false;
	}

}
