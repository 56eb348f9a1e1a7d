/*
 * Shows the cities of the country and province passed in the intent. Picking a city saves
 * "province<TAB>city" as the user's location on the server. The city list comes from the nested
 * Global.areaListData map, keyed first by country, then by province, each holding a list of
 * cities. Once the PUT succeeds, the in-memory user info and the cached login user JSON are
 * updated, and the chosen location is returned to the caller as the activity result.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.my.adapter.LocationListAdapter;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 输入地区的城市
 */

public class CitySelectActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {
    private Context mContext;
    private HbsHeader mTitle;
    private LocationListAdapter llAdapter;
    private ListView locationLv;
    private CacheManager cmanager;                //Nohttp自带缓存管理器
    private Request<String> request_submitLocation;
    String location;
    /**
     * Starts out as an empty list, so a missing area map leaves the click handler with an empty
     * list rather than null.
     */
    private LinkedList<String> cities = new LinkedList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bd_location_select_activity);
        initViews();
    }


    private void initViews(){
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        locationLv = (ListView) findViewById(R.id.location_list);
        llAdapter = new LocationListAdapter(mContext);
        locationLv.setAdapter(llAdapter);
        LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> areaList = Global.areaListData;

        final String country = getIntent().getStringExtra("country");
        final String province = getIntent().getStringExtra("province");

        // An absent or empty map skips the lookup, and cities stays empty.
        if (areaList != null && areaList.size() > 0){
            LinkedHashMap<String, LinkedList<String>> provinceList = areaList.get(country);
            cities = provinceList.get(province);
            llAdapter.setList(cities);
        }
        locationLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into cities because the adapter was given that same
                // list.
                String city = cities.get(position);
                // For example, province "P" and city "C" give "P\tC"; the country is not included.
                location = province + "\t" + city;
                submitLocation();
            }
        });
    }

    /**
     * 发送请求提交用户信息至服务器
     */

    private void submitLocation() {
        request_submitLocation = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/profile", RequestMethod.PUT);
        request_submitLocation.add("location", location);
        // Request code 0 is not checked in onSucceed, which treats any success as this submission.
        CallServer.getRequestInstance().add(mContext, 0, request_submitLocation, this, true, true);
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;

        obj.mTitle = mContext.getString(R.string.select_city);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }

    @Override
    public boolean OnChildClick(View v) {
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

    @Override
    public void onSucceed(int what, String string) {
        // Updates the shared user info first, so the cached copy written next carries the new
        // location.
        Global.getInstance().getUserInfo().setLocation(location);
        cmanager = new CacheManager();
        cmanager.get(GlobalConstant.LOGIN_USER_INFO, null);
        // Rewrites the LOGIN_USER_INFO cache entry with the whole user info serialized to JSON.
        cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null, JSON.toJSON(Global.getInstance().getUserInfo()).toString());
        Intent intent = new Intent();
        // The caller reads the location back from the "selectResult" extra when the result is
        // RESULT_OK.
        intent.putExtra("selectResult", location);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only response code 9999 shows a message. On any failure the screen stays open and
        // nothing is saved.
        if (responseCode == 9999){
            ToastUtil.show(mContext, "\u670d\u52a1\u5668\u8fd4\u56de\u9519\u8bef\uff1a\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
        }
    }
}
