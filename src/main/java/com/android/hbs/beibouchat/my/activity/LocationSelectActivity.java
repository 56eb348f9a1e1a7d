/*
 * Shows a list of country names and, once one is tapped, opens a province picker whose selection
 * is passed back to this screen's caller. Country data comes from three sources, tried in order:
 * the process-wide Global.areaListData map, a CacheManager entry under LOCATION_LIST, and finally
 * a GET request whose response is parsed and then cached. loadLocationList turns the JSON into a
 * nested country → province → city map, publishes it to Global.areaListData and fills the adapter.
 * The countries list is shared by the loaders, the adapter and the click handler, so a list
 * position is always an index into it.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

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

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区选择页面
 */
public class LocationSelectActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,HbsHeader.TitleCreator,HttpListener<String>{
    private HbsHeader mTitle;
    public static final int RESULT_SELECT_PROVINCE = 10;
    private Context mContext;
    
    /**
     * Country → (province → cities). LinkedHashMap keeps the order of the JSON arrays, so
     * countries and provinces stay in server order. Only loadLocationList fills it, and it then
     * becomes Global.areaListData.
     */
    private LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> areaList = new LinkedHashMap<String,LinkedHashMap<String,LinkedList<String>>>();
    /**
     * Country names in display order. The adapter shows this same list and the item click handler
     * indexes into it, so both must stay in step.
     */
    private LinkedList<String> countries = new LinkedList<String>();
    
    private LocationListAdapter llAdapter;
    private ListView locationLv;
    
    private CacheManager cmanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // requestWindowFeature has to run before setContentView, or Android throws. The HbsHeader
        // bar takes the place of the system title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_location_select_activity);
        initViews();
        // Runs after initViews because every loading path calls llAdapter.setList.
        getCacheLocationData();
    }

    private void initViews() {
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        
        locationLv = (ListView) findViewById(R.id.location_list);
        llAdapter = new LocationListAdapter(mContext);
        locationLv.setAdapter(llAdapter);
        
        locationLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position maps straight to countries, because llAdapter was given this same list.
				String country = countries.get(position);
				Intent intent = new Intent(mContext,
						ProvinceSelectActivity.class);
				intent.putExtra("country", country);
				// The picker's result comes back to onActivityResult under RESULT_SELECT_PROVINCE.
				startActivityForResult(intent, RESULT_SELECT_PROVINCE);
			}
		});
    }
    
    private void getCacheLocationData() {
    	// First source is the map already parsed in this process. Only its keys are needed here,
    	// since the province screen receives just the country name.
    	if(Global.areaListData!=null && Global.areaListData.size()>0){
    		Iterator<String> aldIt = Global.areaListData.keySet().iterator();
    		while (aldIt.hasNext()) {
    			String key = aldIt.next();
    			countries.add(key);
    		}
    		llAdapter.setList(countries);
    	}else{
    		cmanager = new CacheManager();
    		// Second source is the raw JSON text that onSucceed stored. It is null when nothing is
    		// cached, which falls through to the network request.
    		String dataStr = cmanager.get(GlobalConstant.LOCATION_LIST, null);
    		if (dataStr!=null) {
    			try {
    				JSONObject dataObj = new JSONObject(dataStr);
    				loadLocationList(dataObj);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		} else {
    			getLocationList();
    		}
    	}
		
    }
    
    private static final int RESULT_LOCATION = 0;
    private Request<String> request_location;
    /**
     * 获取地区数据
     */
	private void getLocationList() {
		request_location = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/areaList",
				RequestMethod.GET);
		// The response arrives in onSucceed with what == RESULT_LOCATION; failures arrive in
		// onFailed.
		CallServer.getRequestInstance().add(mContext, RESULT_LOCATION,
				request_location, this, true, true);
	}
	
	/**
	 * Expects {"data":[{"country":..,"provinceData":[{"province":..,"cityData":[..]}]}]}. A
	 * missing key throws JSONException, and a non-array field throws ClassCastException from the
	 * casts. Example: one country with two provinces of three cities each gives countries one
	 * entry, and areaList one entry whose province map holds two lists of three.
	 */
	private void loadLocationList(JSONObject dataObj) throws JSONException {
	    JSONArray resultJarray = (JSONArray) dataObj.get("data");
	    for (int i = 0; i < resultJarray.length(); i++) {
			JSONObject countryItem = (JSONObject)resultJarray.get(i);
			String country = countryItem.getString("country");
			countries.add(country);
			
			LinkedHashMap<String, LinkedList<String>> provinceList = new LinkedHashMap<String, LinkedList<String>>();
			JSONArray provinceJarray = (JSONArray) countryItem.get("provinceData");
			for (int j = 0; j < provinceJarray.length(); j++) {
				JSONObject provinceItem = (JSONObject) provinceJarray.get(j);
				String province = provinceItem.getString("province");
				JSONArray cityJarray = (JSONArray) provinceItem.get("cityData");
				LinkedList<String> cities = new LinkedList<String>();
				for (int k = 0; k < cityJarray.length(); k++) {
					// toString turns any JSON value into text, so non-string city entries are
					// still kept.
					cities.add(cityJarray.get(k).toString());
				}
				// A repeated province name within a country replaces the earlier city list. A
				// repeated country name is added to countries twice but keeps a single areaList
				// entry.
				provinceList.put(province, cities);
			}
			areaList.put(country, provinceList);
		}
	    
	    // Publishing the map globally lets later openings of this screen skip both the cache and
	    // the network.
	    Global.areaListData = areaList;
	    llAdapter.setList(countries);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick is forwarded. If the province screen is cancelled, this screen
		// stays open.
		if (resultCode == RESULT_OK) {
			String selectResult = data.getStringExtra("selectResult");
			switch (requestCode) {
				case RESULT_SELECT_PROVINCE:
					if (resultCode == RESULT_OK) {
						switch (requestCode) {
							case RESULT_SELECT_PROVINCE:
								// Hands the province screen's "selectResult" string unchanged to
								// whoever started this activity, then closes so the user lands
								// back there directly.
								Intent intent = new Intent();
								intent.putExtra("selectResult", selectResult);
								LocationSelectActivity.this.setResult(RESULT_OK, intent);
								LocationSelectActivity.this.finish();
								break;
							default:
								break;
						}
					}
					break;
	
				default:
					break;
			}
		}
	}
    
    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;
        obj.mTitle = mContext.getString(R.string.select_countries);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }

    @Override
    public boolean OnChildClick(View v) {
        // The tag is an Integer set by HbsHeader on its child views. Only LEFT_ID is handled, and
        // it closes the screen.
        switch ((Integer) v.getTag()) {
            case HbsHeader.LEFT_ID:
                finish();
                break;
        }
        return false;
    }
    
    @Override
    public void onSucceed(int what, String string) {
    	switch (what) {
		case RESULT_LOCATION:
			try {
				JSONObject dataObj = new JSONObject(string);
				loadLocationList(dataObj);
				// The raw response is cached only after parsing succeeds, so an unparsable
				// response is never stored and the next opening tries the network again.
				cmanager = new CacheManager();
				cmanager.creata(GlobalConstant.LOCATION_LIST, null, string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
    }
    
	@Override
	public void onFailed(int what, String url, Object tag, Exception exception,
			int responseCode, long networkMillis) {
		// Only responseCode 9999 shows a toast. Any other failure is silent and leaves the list
		// empty.
		if (responseCode == 9999) {// servicer error
			ToastUtil.show(
					mContext,
					"服务器返回错误：\n" + exception.getMessage(),
					ToastUtil.LENGTH_LONG);
		}
	}
}
