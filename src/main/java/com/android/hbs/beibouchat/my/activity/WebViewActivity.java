/*
 * Reads the loadUrl extra twice, once to load the page and once as the header title, so the bar
 * shows the raw address. Setting a plain WebViewClient keeps clicked links inside this WebView
 * instead of handing them to another app. The header's left button closes the activity.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beidouchat.im.R;

/**
 * Shows the web page of the extra "loadUrl", a scanned link, following its links in place.
 */
public class WebViewActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_webview_activity);
		((HbsHeader) findViewById(R.id.head_title_bar)).create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("loadUrl"));
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = getIntent().getStringExtra("loadUrl");
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
	}

	@Override
	public boolean OnChildClick(View v) {
		// Only the left button acts; false is returned either way.
		if ((Integer) v.getTag() == HbsHeader.LEFT_ID) {
			finish();
		}
		return false;
	}
}
