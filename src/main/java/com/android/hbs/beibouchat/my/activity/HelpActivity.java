/*
 * Shows a help page bundled in the app assets in a WebView with JavaScript enabled.
 * HelloWebViewClient keeps ordinary links inside the WebView and hands mailto, geo and tel links
 * to other apps. The Back key and the header's left button both step back through the WebView
 * history. The screen closes only when the start page is showing.
 */
package com.android.hbs.beibouchat.my.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beidouchat.im.R;

public class HelpActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, 
HbsHeader.TitleCreator{
    private HbsHeader mTitle;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_help_activity);
		initViews();
	}
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initViews()  {
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		webview = (WebView) findViewById(R.id.help_webview);
		// This start URL is also what onKeyDown and OnChildClick compare against to decide between
		// closing and going back.
		webview.loadUrl("file:///android_asset/question.html");
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new HelloWebViewClient());
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These schemes are opened by other apps through an ACTION_VIEW intent. Because both
			// branches return true, the WebView never loads a URL on its own, and every other link
			// is loaded explicitly through view.loadUrl so it stays in this view and its history.
			if (url.startsWith("mailto:") || url.startsWith("geo:") 
					|| url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(intent);
			}else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the Back key is consumed; every other key returns false without calling the
		// superclass.
		boolean handled  = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webview.getUrl().equals("file:///android_asset/question.html")){
				finish();
			}else{
				webview.goBack();
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = getString(R.string.help_text);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
		this.mTitle = title;
	}

	@Override
	public boolean OnChildClick(View v) {
		int tag = (Integer) v.getTag();
		switch (tag) {
			case HbsHeader.LEFT_ID:
				// Mirrors onKeyDown, so the header back arrow and the hardware Back key behave the
				// same way.
				if(webview.getUrl().equals("file:///android_asset/question.html")){
					finish();
				}else{
					webview.goBack();
				}
				break;
		}
		return false;
	}

}
