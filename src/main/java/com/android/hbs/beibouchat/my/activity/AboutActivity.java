/*
 * Shows the about screen: it writes the app version, or a not-found message when DataUtil returns
 * null, into a text view, and opens the service agreement screen when that text is tapped. The
 * header is built by create(this, this), so this activity is both the title creator that fills
 * createTitleObj and the listener whose OnChildClick closes the screen on the left button.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beidouchat.im.R;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator {

	private Context mContext;
	private HbsHeader mTitle;
	private TextView serveAgreementTv, versionsTv;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_about_activity);

		initViews();

	}

	private void initViews() {
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this,this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		serveAgreementTv = (TextView) findViewById(R.id.serve_agreement_tv);
		versionsTv = (TextView) findViewById(R.id.versions_tv);
		String localVersion = DataUtil.getVersion(mContext);
		if (localVersion != null) {
			versionsTv.setText(mContext.getString(R.string.version_text) + ":v" + localVersion);
		} else {
			versionsTv.setText(mContext.getString(R.string.ehe_version_number_was_not_found));
		}

		serveAgreementTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(mContext, CommunicationProtocolActivity.class));
			}
		});
	}



	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = getString(R.string.about_text);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
		mTitle = title;

	}


	@Override
	public boolean OnChildClick(View v) {

		// Each header child view must carry an Integer tag; only LEFT_ID is acted on, and any
		// other tag is ignored.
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
