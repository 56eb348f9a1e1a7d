/*
 * Shows a bundled HTML page from the app's assets in a WebView under a back button. onCreate
 * inflates the layout, wires the button to finish(), loads the asset page and installs a
 * WebViewClient so that links tapped in the page open in the same WebView. Both the back button
 * and the hardware back key close the activity.
 */
package com.android.hbs.beibouchat.my.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beidouchat.im.R;

/**
 * 通信协议
 */
public class CommunicationProtocolActivity extends BaseActivity {

    private ImageButton communicationBack;

    private HbsHeader mTitle;

    private WebView webview;
        @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setSecondaryProgress(0);
        setContentView(R.layout.bd_communication_protocol_activity);

        communicationBack= (ImageButton) findViewById(R.id.communication_back);
        webview= (WebView) findViewById(R.id.webview);

        communicationBack.setOnClickListener(clickListener);

        webview.loadUrl("file:///android_asset/communication.html");
        //设置生效h5里面的js
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new HelloWebViewClient());

    }


    /**
     * Loading the URL in the given view and returning true keeps link navigation inside this
     * WebView instead of handing the URL to an external browser.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * The back key finishes the activity at once and does not step back through WebView history;
     * any other key returns false and so is reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //onKeyDown主要捕获安卓手机的一些功能键事件，如返回键的监听等。

        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

            default:
                flag = false;
                break;
        }

        return flag;
    }

}
