/*
 * Every screen adds itself to ActivityStack in onCreate and removes itself in onDestroy, so the
 * stack holds only screens that have not been destroyed. Subclasses call setImmerseLayout once
 * their content view is set, so the view they pass already exists.
 */
package com.android.hbs.beibouchat.im.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.hbs.beibouchat.utils.ActivityStack;
import com.android.hbs.beibouchat.utils.ScreenUtil;

/**
 * Base of the app's screens: keeps them in ActivityStack and draws them under a translucent
 * status bar.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the stack never holds a destroyed screen.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Makes the status bar translucent.
     */
    protected void setImmerseLayout() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Makes the status bar translucent and moves layout's content below it.
     *
     * @param layout The view that gets the status bar height as top padding
     */
    protected void setImmerseLayout(View layout) {
        setImmerseLayout();
        // All four paddings are replaced: left, right and bottom become 0, and the top becomes the
        // status bar height.
        layout.setPadding(0, ScreenUtil.getStatusBarHeight(getBaseContext()), 0, 0);
    }
}
