/*
 * Lists the provinces of the country named in the intent, reading the nested map
 * Global.areaListData (country, then province, then city list), and opens CitySelectActivity for
 * the tapped one. The city screen's selectResult is passed on unchanged as this activity's own
 * result, so the pick flows back to whoever opened the province list. No request is sent; the
 * HttpListener methods only show failure toasts.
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
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.my.adapter.LocationListAdapter;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 选择所属省份
 * 
 */
public class ProvinceSelectActivity extends BaseActivity implements
		HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator,HttpListener<String> {
	private Context mContext;
	private HbsHeader mTitle;

	private ListView locationLv;
	private LocationListAdapter llAdapter;
	/**
	 * Filled in the map's key order, and the click handler indexes this same list, so it must
	 * match what the adapter shows.
	 */
	private LinkedList<String> provinces = new LinkedList<String>();
	/**
	 * Request code for the city screen; onActivityResult acts only on this code.
	 */
	public static final int RESULT_SELECT_CITY = 11;//跳转到选择市
	private String country;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_location_select_activity);

		initViews();
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		// 标题
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));

		locationLv = (ListView) findViewById(R.id.location_list);
		llAdapter = new LocationListAdapter(mContext);
		locationLv.setAdapter(llAdapter);
		// country must be a key of Global.areaListData; when that map is null or empty, the list
		// stays empty and nothing can be tapped.
		country = this.getIntent().getStringExtra("country");
		LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> areaList = Global.areaListData;
		if(areaList!=null&&areaList.size()>0){
			LinkedHashMap<String, LinkedList<String>> provinceList = areaList.get(country);
			// LinkedHashMap keeps insertion order, so provinces appear in the order the area data
			// was built.
			Iterator<String> aldIt = provinceList.keySet().iterator();
			while (aldIt.hasNext()) {
				String key = aldIt.next();
				provinces.add(key);
			}
			llAdapter.setList(provinces);
		}
		
		locationLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position indexes provinces directly, which holds because the adapter was given
				// this same list.
				String province = provinces.get(position);
				Intent intent = new Intent(mContext, CitySelectActivity.class);
				intent.putExtra("province", province);
				intent.putExtra("country", country);

				startActivityForResult(intent, RESULT_SELECT_CITY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// On a confirmed city pick the result is passed up and this screen finishes, so
			// control returns straight to the caller; a cancel leaves the province list open.
			String selectResult = data.getStringExtra("selectResult");
			switch (requestCode) {
			case RESULT_SELECT_CITY:
				Intent intent = new Intent();
				intent.putExtra("selectResult", selectResult);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	}

	@Override
	public void onSucceed(int what, String result) {
		
	}	
	
	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode,
			long networkMillis) {
		// Only response code 9999 shows a toast; other failures are silent.
		if (responseCode == 9999) {
			ToastUtil.show(mContext, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
		}

	}
	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = mContext.getString(R.string.select_provinces);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
		// Keeps the header instance handed back by HbsHeader in mTitle.
		mTitle = title;
	}

	@Override
	public boolean OnChildClick(View v) {
		int tag = (Integer) v.getTag();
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
