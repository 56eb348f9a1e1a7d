/*
 * Shows the user's phone number, passed through VerificationUtils.hidePhone, and opens
 * UploadPhoneActivity when that row is tapped. The number is read in onResume, not onCreate, so
 * returning from the phone screen redraws whatever Global's user info holds at that point.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.utils.VerificationUtils;
import com.android.hbs.beidouchat.im.R;

/**
 * 账号安全
 * 
 */
public class SecurityActivity extends BaseActivity implements
		HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator {
	private Context mContext;
	private HbsHeader mTitle;
	
	private TextView textPhone;
	private RelativeLayout relaPhone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_security_activity);
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));

		
	
		relaPhone = (RelativeLayout) this.findViewById(R.id.rela_text_phone);
		
		relaPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, UploadPhoneActivity.class);
				startActivity(intent);
			}
		});
	}


	private void initData(){
		// Without user info, the phone text keeps its layout default.
		if (Global.getInstance().getUserInfo() != null) {
			String phone = Global.getInstance().getUserInfo().getPhone();
			// textPhone is bound only here, so the view is looked up again on each resume.
			textPhone = (TextView) this.findViewById(R.id.text_phone);
			textPhone.setText(VerificationUtils.hidePhone(phone));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = mContext.getString(R.string.mine_security);
		obj.mRightStr = "";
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
		default:
			break;
		}
		return false;
	}

	
}
