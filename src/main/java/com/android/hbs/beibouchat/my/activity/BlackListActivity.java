/*
 * Lists blocked users with a swipe-to-reveal delete action on each row and an A–Z side bar for
 * jumping to a letter. On create it takes the blacklist from FriendsListManager, binds it to the
 * adapter and sorts it by first letter. Tapping a row's revealed right-side action stores that
 * row's id and position in fields and sends a DELETE request. Only when the server call succeeds
 * are the manager's entry, the local list and the visible rows updated. The pending id and
 * position live in shared fields, so only one removal is tracked at a time.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.CustomSwipeListView;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.SideLetterBar;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.adapter.BlackListAdapter;
import com.android.hbs.beibouchat.my.model.BlackListInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.CharacterParser;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 黑名单
 */

public class BlackListActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {
    private Context mContext;
    private List<BlackListInfo> blackList = new ArrayList<BlackListInfo>();
    private BlackListAdapter blackListAdapter;
    private CustomSwipeListView blackListView;
    private HbsHeader mTitle;
    private TextView professionDialog;
    private SideLetterBar mSideBar;
    private CharacterParser characterParser;
    private Request<String> request_blackList, request_cancelBlackList;

    /**
     * Set by the right-item click and read back in delBlackListResult, so they must still describe
     * the clicked row when the server answers.
     */
    String id;
    int listPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_blacklist_activity);
        initViews();
        getBlackList(true);
    }

    private void initViews(){
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        characterParser = CharacterParser.getInstance();
        mSideBar = (SideLetterBar) findViewById(R.id.blacklist_sidrbar);
        professionDialog = (TextView) findViewById(R.id.blacklist_dialog);
        mSideBar.setTextView(professionDialog);
        blackListView = (CustomSwipeListView) findViewById(R.id.blacklist_list);
        blackListView.initMenuLength(100);                                 //设置黑名单滑动长度
        //设置右侧[A-Z]快速导航栏触摸监听
        mSideBar.setOnTouchingLetterChangedListener(new SideLetterBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (blackList.size() > 0) {
                    // The adapter returns -1 when no entry starts with the touched letter, and
                    // then the list is left where it is. An empty list skips the lookup entirely.
                    int position = blackListAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        blackListView.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * 从好友列表管理器获取黑名单并显示
     */

    private void getBlackList(Boolean isLoading) {
        // Replaces the field with whatever the manager returns. A null result skips showData, so
        // no adapter is created.
        blackList = FriendsListManager.getInstance().getBlacklist();
        if (blackList != null) {
            showData();
        }
    }

    private void deleteBlackList(){
        // Request code 1 is what onSucceed switches on to send the reply to delBlackListResult.
        request_cancelBlackList = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/blackName", RequestMethod.DELETE);
        request_cancelBlackList.add("id", id);
        CallServer.getRequestInstance().add(mContext, 1, request_cancelBlackList, this, true, true);
    }

    private void showData(){
        // The adapter is given the list view's right-side action width.
        blackListAdapter = new BlackListAdapter(mContext, blackListView.getRightViewWidth());
        blackListView.setAdapter(blackListAdapter);
        blackListAdapter.setList(blackList);
        //对数据进行排序,根据首字母
        Collections.sort(blackList, new Comparator<BlackListInfo>() {
            @Override
            public int compare(BlackListInfo o1, BlackListInfo o2) {
                // Entries with "@" sort first and entries with "#" sort last; any other pair
                // compares as plain strings. Equal letters return 0, so the stable sort keeps
                // their original order. For example, "@" vs "B" gives -1 and "B" vs "#" gives -1,
                // which yields "@" < "B" < "#".
                if (o1.getFirstLetter().equals(o2.getFirstLetter())) {
                    return 0;
                } else if (o1.getFirstLetter().equals("@") || o2.getFirstLetter().equals("#")) {
                    return -1;
                } else if (o1.getFirstLetter().equals("#") || o2.getFirstLetter().equals("@")) {
                    return 1;
                } else {
                    return o1.getFirstLetter().compareTo(o2.getFirstLetter());
                }
            }
        });
        blackListAdapter.setOnRightItemClickListener(new BlackListAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // The position indexes blackList, so this relies on the adapter showing rows in
                // the same order as that list.
                id = blackList.get(position).getId();
                listPosition = position;
                deleteBlackList();
            }
        });
    }

    @Override
    public void onSucceed(int what, String string) {
        switch (what){
            case 1:            //移出黑名单
                delBlackListResult();
                break;
            default:
                break;
        }
    }

    private void delBlackListResult(){
        blackListView.hiddenRight(blackListView.getPreItemView());              //删除完成之后，将滑动的部分归位
        // Removes the user from the manager's blacklist by the stored id and from this screen's
        // list by the stored position, then redraws the rows.
        FriendsListManager.getInstance().deleteBlackUser(id);
        blackList.remove(listPosition);
        blackListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only response code 9999 produces a message, which includes the exception text. Every
        // other failure is silent, and the row stays in the list.
        if (responseCode == 9999){
            ToastUtil.show(mContext, "\u670d\u52a1\u5668\u8fd4\u56de\u9519\u8bef\uff1a\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
        }
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;

        obj.mTitle = mContext.getString(R.string.black_list_text);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }

    @Override
    public boolean OnChildClick(View v) {
        // Header children carry an Integer tag that identifies them. Only the left back button is
        // handled, and false is returned in every case.
        int tag = ((Integer) v.getTag()).intValue();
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
