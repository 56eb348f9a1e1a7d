/*
 * Shows the user's list of cards and lets them add, open or swipe-delete entries. onCreate binds
 * the views and builds the adapter. It then asks the server for the list, unless Global reports a
 * BeiDou login. Each onResume reloads the list from the CacheManager entry
 * "getBdCardListCacheUrl", so the cached copy is what the screen shows on return. Server responses
 * come back through onSucceed and are routed by the request code: 0 for the list, 1 for a delete.
 * Both branches replace bdcard_list, push it to the adapter and rewrite the cache. A delete relies
 * on the cardNumber field being set before the request is sent.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.model.BdCardInfo;
import com.android.hbs.beibouchat.im.widget.CustomSwipeListView;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.my.adapter.MyCardAdapter;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.FloatGuideUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description 我的北斗卡
 */
public class BDCardNumberActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {
    private Context mContext;
    private HbsHeader mTitle;
    private Button butAddCard;
    /**
     * Request code for AddCardActivity launched from the add button; onActivityResult reacts only
     * to this code.
     */
    public static final int RESULT_ONE = 1;
    private CacheManager cmanager;

    /**
     * The adapter is given this same list, so a click position indexes straight into it. Cache
     * reads and list responses replace it with a new list instead of editing it.
     */
    private ArrayList<BdCardInfo> bdcard_list = new ArrayList<>();
    private CustomSwipeListView listCard_listView;
    /**
     * Set from the "isOne" result extra; the value "1" makes getCacheCardList show the delete
     * guide and then put it back to "2".
     */
    private String isFirstType = "2"; //判断是首次添加还是首次删除
    private MyCardAdapter myCardAdapter;//卡列表的适配器
    private Request<String> request_bdList;//北斗卡列表请求客户端
    private Request<String> request_delBdList;//删除北斗卡列表请求客户端
    /**
     * Written by the swipe listener just before delCard, and read back in onSucceed case 1 to know
     * which card the server removed.
     */
    private String cardNumber;//删除卡号
    public FloatGuideUtil floatGuideUtil;//开启悬浮窗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // requestWindowFeature has to run before setContentView, or the window feature request
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_card_activity);
        initViews();
        // Must follow initViews, because it needs listCard_listView. Must precede onResume,
        // because getCacheCardList calls myCardAdapter.setList.
        loadCardListResult();
        // In BeiDou login mode no request is made, and the list comes only from the cache read in
        // onResume.
        if (!Global.getInstance().getIsBeiDouLogin())
            getCardList(true); // 获取北斗卡列表
    }

    private void initViews() {
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        butAddCard = (Button) findViewById(R.id.bnt_add_card);
        listCard_listView = (CustomSwipeListView) findViewById(R.id.card_listview);
        listCard_listView.initMenuLength(100);
        butAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent addCardIntent = new Intent(mContext, AddCardActivity.class);
                // "1" opens AddCardActivity in add mode; the item click below passes "0" together
                // with the existing card's fields.
                addCardIntent.putExtra("state", "1");
                addCardIntent.putExtra("isCurrent", 1);
                // Started for a result so the "isOne" extra can come back into isFirstType.
                startActivityForResult(addCardIntent, RESULT_ONE);
            }
        });

        listCard_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BdCardInfo cardinfo = bdcard_list.get(position);
                Intent cardIntent = new Intent(mContext, AddCardActivity.class);
                cardIntent.putExtra("cardNote", cardinfo.getRemark()); //备注
                cardIntent.putExtra("cardNum", cardinfo.getNumber()); //卡号
                // getIsCurrent must hold a decimal integer string, or parseInt throws
                // NumberFormatException.
                cardIntent.putExtra("isCurrent", Integer.parseInt(cardinfo.getIsCurrent())); //是否当前卡
                cardIntent.putExtra("state", "0");
                // Started without a result; the list is refreshed by onResume when this screen
                // comes back.
                startActivity(cardIntent);
            }
        });
    }

    private void getCacheCardList() {
        cmanager = new CacheManager();
        // A null result means nothing has been cached, and bdcard_list keeps whatever it already
        // held.
        String cardListStr = cmanager.get("getBdCardListCacheUrl", null);//读取缓存
        if (cardListStr != null) {//判断如果缓存中不为空
            try {
                JSONArray resultJarray = new JSONArray(cardListStr);
                // A cached string that is not a JSON array ends in the catch below, and the
                // previous list stays in place.
                bdcard_list = (ArrayList<BdCardInfo>) JSON.parseArray(resultJarray.toString(), BdCardInfo.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on a cache miss too, so the adapter always shows the current bdcard_list.
        myCardAdapter.setList(bdcard_list);
        // isFirstRunBdNumber also writes its flag to false, so the add guide can only appear on
        // the very first resume of this screen, and only when the list is empty.
        if (isFirstRunBdNumber()) {
            if (bdcard_list.size() == 0) {
                if (floatGuideUtil == null) {
                    floatGuideUtil = new FloatGuideUtil(this, R.drawable.floatguide_bdnumber_add, "addGuideView");
                }
            }
        } else {
            // The delete guide is shown once per "1" signal, because isFirstType is reset to "2"
            // right after.
            if (isFirstType.equals("1")) {
                floatGuideUtil = null;
                if (floatGuideUtil == null) {
                    floatGuideUtil = new FloatGuideUtil(this, R.drawable.floatguide_bdnumber_delete, "deleteGuideView");
                    isFirstType = "2";
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String dataString = data.getExtras().getString("isOne");
            switch (requestCode) {
                case RESULT_ONE:
                    if (dataString != null) {
                        // The value is changed only when the extra is present; a missing "isOne"
                        // keeps the previous isFirstType.
                        isFirstType = data.getExtras().getString("isOne");
                    }
                    getCacheCardList();
                    break;

            }
        }
    }

    /**
     * 获取北斗卡列表
     *
     * @param isPrompt true代表打开加载提示 false代表不打开提示
     */
    private void getCardList(Boolean isPrompt) {
        request_bdList = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/beidouList", RequestMethod.GET);
        // Request code 0 routes the reply to the list branch of onSucceed; isPrompt is passed as
        // the last argument to control the loading prompt.
        CallServer.getRequestInstance().add(mContext, 0, request_bdList, this, true, isPrompt);
    }

    /**
     * 删除北斗卡
     *
     * @param beidou 要删除的卡号
     */
    private void delCard(String beidou) {
        request_delBdList = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/navigation", RequestMethod.DELETE);
        request_delBdList.add("number", beidou);
        // Request code 1 routes the reply to the delete branch; the loading prompt is always shown
        // here.
        CallServer.getRequestInstance().add(mContext, 1, request_delBdList, this, true, true);
    }

    @Override
    public void onSucceed(int what, String response) {
        JSONObject resultObj;
        try {
            resultObj = new JSONObject(response);
            switch (what) {
                case 0://北斗卡列表
                    JSONArray resultJarray = (JSONArray) resultObj.get("data");
                    bdcard_list = (ArrayList<BdCardInfo>) JSON.parseArray(resultJarray.toString(), BdCardInfo.class);
                    myCardAdapter.setList(bdcard_list);
                    cmanager = new CacheManager();
                    // Stores the raw "data" array as the cache, which getCacheCardList parses on
                    // the next resume.
                    cmanager.creata("getBdCardListCacheUrl", null, resultJarray.toString());

                    break;
                case 1://删除北斗卡
                    // If the deleted card was the user's current BeiDou id, that id is cleared to
                    // "".
                    if (cardNumber.equals(Global.getInstance().getUserInfo().getBeidouId())) {
                        Global.getInstance().getUserInfo().setBeidouId("");
                    }
                    // Drops the deleted card from the local list so the screen matches the server
                    // without fetching the list again.
                    for (int i = 0; i < bdcard_list.size(); i++) {
                        if (cardNumber.equals(bdcard_list.get(i).getNumber())) {
                            bdcard_list.remove(i);
                        }
                    }
                    myCardAdapter.setList(bdcard_list);
                    String cardString = JSON.toJSONString(bdcard_list);
                    cmanager = new CacheManager();//生成缓存数据
                    // Overwrites the cache under the same key, so the onResume reload sees the
                    // list without the deleted card.
                    cmanager.creata("getBdCardListCacheUrl", null, cardString);
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only responseCode 9999 produces a toast, showing the exception message; other failures
        // are silent.
        if (responseCode == 9999) {
            ToastUtil.show(mContext, exception.getMessage(), ToastUtil.LENGTH_LONG);
        }
    }

    // 卡listview和分组显示listview   点击删除
    private void loadCardListResult() {
        // The adapter is given the list view's right-view width, so each row's swipe-out delete
        // area matches the list's menu width.
        myCardAdapter = new MyCardAdapter(mContext, listCard_listView.getRightViewWidth());
        listCard_listView.setAdapter(myCardAdapter);
        myCardAdapter.setList(bdcard_list);

        //判断当前条件是否可以删除
        myCardAdapter.setOnRightItemClickListener(new MyCardAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                //判断北斗条件是否可删除
                if (!Global.getInstance().getIsBeiDouLogin()) {
                    cardNumber = bdcard_list.get(position).getNumber();
                    delCard(cardNumber);
                } else
                    ToastUtil.show(mContext, mContext.getString(R.string.beidou_condition_can_not_delete), ToastUtil.LENGTH_LONG);

            }
        });
    }

    /**
     * 判断是否是第一次进入
     */
    private Boolean isFirstRunBdNumber() {
        SharedPreferences sp = getSharedPreferences("share", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        boolean isFirstRun = sp.getBoolean("isFirstRunBdNumber", true);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isFirstRunBdNumber", false);
        // commit writes synchronously, so any later call reads false; the method returns true only
        // until the "share" preferences are cleared.
        editor.commit();
        return isFirstRun;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the cache on every return to the front, including after AddCardActivity or
        // the card detail screen closes.
        getCacheCardList();
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;
        obj.mTitle = mContext.getString(R.string.bdcard);
        obj.mRightStr = "";
        obj.mListener = this;

    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;

    }

    @Override
    public boolean OnChildClick(View v) {
        // The tag is an Integer set by HbsHeader; only LEFT_ID is handled, and it closes the
        // screen.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case HbsHeader.LEFT_ID:
                finish();
                break;
        }
        return false;
    }
}
