/*
 * Shows the user's recharge records in an XListView with pull-to-refresh and paged load-more. Both
 * paths send a GET request with a page parameter and this fragment as the listener. Load-more
 * requests, including the first load of page 1, carry what 0 and refresh requests carry what 1.
 * onSucceed passes that tag to loadRrListResult, which either appends to the shared rrList or
 * replaces it, and then updates the next page number and whether more loading is allowed. onFailed
 * uses the same tag to stop the matching spinner.
 */
package com.android.hbs.beibouchat.my.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.im.widget.xlistview.RefreshTime;
import com.android.hbs.beibouchat.im.widget.xlistview.XListView;
import com.android.hbs.beibouchat.my.adapter.RechargeRecordAdapter;
import com.android.hbs.beibouchat.my.model.RechargeRecordInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**充值记录
 */
public class RechargeRecordFragment extends Fragment implements HttpListener<String>,XListView.IXListViewListener {

	View view = null;
	private XListView rrListView;
	private RechargeRecordAdapter rrAdapter;
	private List<RechargeRecordInfo> rrList = new ArrayList<RechargeRecordInfo>();
	private Request<String> mRequest_rr;
	private TextView notRecordTv;
	/**
	 * Next page to ask for on load-more; it goes up by one after each full page and is reset to 2
	 * after a refresh, which has already fetched page 1.
	 */
	private int page = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.bd_recharge_record_fragment, container,false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rrListView = (XListView) getView().findViewById(R.id.rechargerecord_listview);
		notRecordTv = (TextView) getView().findViewById(R.id.not_record_tv);
		// Load-more starts enabled and is turned off once a response brings back fewer than 10
		// records.
		rrListView.setPullLoadEnable(true);
		rrAdapter = new RechargeRecordAdapter(getActivity());
		rrListView.setAdapter(rrAdapter);
		rrListView.setXListViewListener(this);
		getCacheRrData();
	}

	private void getCacheRrData() {
		// The first load goes through the load-more path (what 0) with page 1, so its results are
		// appended to the empty rrList.
		getRrListByPage(1);
	}
	
	private void getRrListByPage(int page) { // 获取充值记录列表（加载更多）
		mRequest_rr = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/chargedList", RequestMethod.GET);
		mRequest_rr.add("page", page);
		CallServer.getRequestInstance().add(getActivity(), 0, mRequest_rr, this, true, true);
	}
	private void getRrList() { // 获取充值记录列表（刷新）
		mRequest_rr = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/chargedList", RequestMethod.GET);
		mRequest_rr.add("page", 1);
		// what 1 marks this as a refresh, so loadRrListResult replaces the list instead of
		// appending to it.
		CallServer.getRequestInstance().add(getActivity(), 1, mRequest_rr, this, true, true);
	}
	
	@Override
	public void onSucceed(int what, String response) {
		loadRrListResult(response,what);
	}

	// 解析后台传过来的数据
	private void loadRrListResult(String response,int type) {
		try {
			JSONObject jobj;
			jobj = new JSONObject(response);
			JSONArray resultJarray = (JSONArray) jobj.get("data");
			List<RechargeRecordInfo> rriList = new ArrayList<RechargeRecordInfo>();
			rriList = JSON.parseArray(resultJarray.toString(),RechargeRecordInfo.class);
			switch(type){
			case 0:
				for(RechargeRecordInfo rri : rriList){
					rrList.add(rri);
				}
				// A page counts as full at 10 records. For example, if the first load returns 10,
				// page goes from 1 to 2 and the next load-more asks for page 2; if that returns 4,
				// load-more is disabled and page stays at 2.
				if(rriList.size()<10){
					rrListView.stopLoadMore();
					rrListView.setPullLoadEnable(false);
				}else{
					page++;
				}
				if (rrList.size() > 0) { // 判断集合是否有数据
					rrAdapter.setList(rrList);
					notRecordTv.setVisibility(View.GONE);
					rrListView.setVisibility(View.VISIBLE);
				} else {
					rrListView.setVisibility(View.GONE);
					notRecordTv.setVisibility(View.VISIBLE);
				}
				rrListView.stopLoadMore();
				break;
			case 1:
				// A refresh drops the records gathered so far and restarts paging at page 2, since
				// page 1 has just arrived.
				rrList.clear();
				rrList.addAll(rriList);
				page = 2;
				// Load-more is switched back on after a refresh only if the first page was full.
				rrListView.setPullLoadEnable(rriList.size() >= 10);
				if (rriList.size() > 0) { // 判断集合是否有数据
					rrAdapter.setList(rriList);
					notRecordTv.setVisibility(View.GONE);
					rrListView.setVisibility(View.VISIBLE);
				} else {
					rrListView.setVisibility(View.GONE);
					notRecordTv.setVisibility(View.VISIBLE);
				}
				rrListView.stopRefresh();
				break;
			}
			
		} catch (JSONException e) {
		}
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception,
			int responseCode, long networkMillis) {
		// Stops the indicator that the failed request started, picked by its what tag, so the list
		// does not stay in a loading state.
		if (what == 1) {
			rrListView.stopRefresh();
		} else {
			rrListView.stopLoadMore();
		}
		if (responseCode == 9999) {
			ToastUtil.show(getActivity(), "服务器返回错误：\n" + exception.getMessage(),ToastUtil.LENGTH_LONG);
		}
	}

	@Override
	public void onRefresh() {
		// Puts the stored time of the last refresh into the header if there is one, then saves the
		// current time as "MM-dd HH:mm" for the next pull before asking for page 1.
		String refreshTime = RefreshTime.getRefreshTime(getActivity());
		if(refreshTime!=null && !refreshTime.equals("")){
			XListView.setRefreshTime(refreshTime);
		}
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault());
		RefreshTime.setRefreshTime(getActivity().getApplicationContext(), df.format(new Date()));
		getRrList();
	}

	@Override
	public void onLoadMore() {
		// Asks for page as it stands; it only moves forward when a successful response has been
		// parsed.
		getRrListByPage(page);
	}
}
