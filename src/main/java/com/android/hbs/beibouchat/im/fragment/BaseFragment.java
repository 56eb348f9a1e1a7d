/*
 * Gives the main screen's tab fragments one shared way to clear the status bar.
 */
package com.android.hbs.beibouchat.im.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.android.hbs.beibouchat.utils.ScreenUtil;

/**
 * Base of the main screen's tabs.
 */
public class BaseFragment extends Fragment {

    /**
     * Moves layout's content below the translucent status bar of the main screen.
     */
    protected void setImmerseLayout(View layout) {
        // Replaces all four paddings, so any left, right or bottom padding the layout had becomes
        // 0.
        layout.setPadding(0, ScreenUtil.getStatusBarHeight(getActivity()), 0, 0);
    }
}
