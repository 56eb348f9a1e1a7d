/*
 * Shows a two-page bill history screen: a ViewPager holding a consumption record page and a
 * recharge record page, with two tab buttons above it and a back button. Tapping a tab button and
 * swiping the pager both paint the same two tab states and select the same page, so the pager
 * index and the tab look stay in step whichever way the user moves. Pages are built lazily by the
 * adapter through newFragment, which also appends each new instance to the public fragments list.
 * On API 19 and above the title bar gets status-bar padding so its content sits below a
 * translucent status bar.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.hbs.beibouchat.my.fragment.ConsumptionRecordFragment;
import com.android.hbs.beibouchat.my.fragment.RechargeRecordFragment;
import com.android.hbs.beibouchat.utils.ScreenUtil;
import com.android.hbs.beidouchat.im.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 账单记录
 */

public class BillHistoryActivity extends FragmentActivity {
    private Context mContext;
    private Button consumptionBtn, rechargeBtn;
    private ImageButton backBtn;
    private ViewPager pager;
    private MyPagerAdapter pagerAdapter;
    /**
     * Grows by one each time the adapter asks newFragment for a page. This file only appends to it
     * and never clears it, so its order follows creation order, not page index.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();  //存储的是每个Fragment的内容
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_billhistory_activity);
        initViews();
    }
    private void initViews(){
        pager = (ViewPager) findViewById(R.id.view_pager);
        consumptionBtn = (Button) findViewById(R.id.consumption_btn);
        rechargeBtn = (Button) findViewById(R.id.recharge_btn);
        backBtn = (ImageButton) findViewById(R.id.top_left_back_btn);
        setImmerseLayout(findViewById(R.id.billhistory_title_bar));
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps the tab buttons in sync when the user swipes. Position 0 is the consumption page
        // and 1 the recharge page, matching newFragment. The selected tab gets black text and its
        // "on" drawable, and the other tab gets white text and its "off" drawable.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position){
                    case 0:
                        consumptionBtn.setTextColor(mContext.getResources().getColor(R.color.black));
                        rechargeBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                        rechargeBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_recharge_off));
                        consumptionBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_consumption_on));
                        pager.setCurrentItem(0);
                        break;
                    case 1:
                        rechargeBtn.setTextColor(mContext.getResources().getColor(R.color.black));
                        consumptionBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                        rechargeBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_recharge_on));
                        consumptionBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_consumption_off));
                        pager.setCurrentItem(1);
                        break;
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // One shared listener serves all three buttons and routes each click by view id.
        consumptionBtn.setOnClickListener(btnListener);
        rechargeBtn.setOnClickListener(btnListener);
        backBtn.setOnClickListener(btnListener);
    }


    /**
     * 适配器
     */

    public class MyPagerAdapter extends FragmentPagerAdapter{
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        /**
         * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for
         * that position yet, so each call yields a fresh instance.
         */
        @Override
        public Fragment getItem(int position) {
            return newFragment(position);
        }

        /**
         * A count of 2 bounds the positions passed to getItem, so newFragment only ever receives 0
         * or 1.
         */
        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Maps a page index to a new fragment: 0 gives consumption records and 1 gives recharge
     * records. Any other index leaves the fragment null, and that null is still added to the list
     * and returned.
     */
    public Fragment newFragment(int position){
        Fragment fragment = null;
        switch (position){
            case 0: fragment = new ConsumptionRecordFragment(); break;
            case 1: fragment = new RechargeRecordFragment(); break;
        }
        fragments.add(fragment);
        return fragment;
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_left_back_btn:
                    finish();
                    break;
                case R.id.consumption_btn:
                    // Paints the same states as the swipe handler does for page 0. When the page
                    // actually changes, setCurrentItem then fires onPageSelected, which paints
                    // them again.
                    consumptionBtn.setTextColor(mContext.getResources().getColor(R.color.black));
                    rechargeBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                    rechargeBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_recharge_off));
                    consumptionBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_consumption_on));
                    pager.setCurrentItem(0);
                    break;
                case R.id.recharge_btn:
                    rechargeBtn.setTextColor(mContext.getResources().getColor(R.color.black));
                    consumptionBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                    rechargeBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_recharge_on));
                    consumptionBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_consumption_off));
                    pager.setCurrentItem(1);
                    break;
            }
        }
    };


    /**
     * Helper method that extends the layout in to the title bar region for systems KITKAT (API19)and up
     * @param layout The view that gets the status bar height as top padding
     */

    protected void setImmerseLayout(View layout){
        // Below API 19 nothing changes, and the title bar keeps the padding from its layout.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(getBaseContext());
            // Replaces all four paddings, not just the top one. The top becomes the status bar
            // height and the left, right and bottom become 0, so a 24-pixel status bar gives
            // padding (0, 24, 0, 0).
            layout.setPadding(0, statusBarHeight,0,0);
        }
    }
}
