/*
 * Loads the consumption records once, when the fragment's activity is created, and shows them.
 * onActivityCreated binds the ListView to a ConsumptionRecordAdapter and then getCrList queues a
 * GET request with this fragment as the listener. onSucceed passes the response body to
 * loadCrList, which parses its "data" array and either fills the list or shows the no-record text.
 */
package com.android.hbs.beibouchat.my.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.my.adapter.ConsumptionRecordAdapter;
import com.android.hbs.beibouchat.my.model.ConsumptionRecordInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**消费记录
 */
public class ConsumptionRecordFragment extends Fragment implements HttpListener<String> {

	View view=null;
	private ListView crListview;
	private ConsumptionRecordAdapter crAdapter;
	private List<ConsumptionRecordInfo> crList = new ArrayList<ConsumptionRecordInfo>();
	private Request<String> mRequest_cr;
	private TextView notRecordTv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.bd_consumption_record_fragment, container,false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		crListview = (ListView)getView().findViewById(R.id.consumptionrecord_listview);
		notRecordTv = (TextView)getView().findViewById(R.id.not_record_tv);
		crAdapter = new ConsumptionRecordAdapter(getActivity());
		crListview.setAdapter(crAdapter);
		getCacheCrData();
	}
	
	private void getCacheCrData(){
		getCrList();
	}
	
	private void getCrList() { // 获取消费记录列表
		mRequest_cr = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/consumedList", RequestMethod.GET);
		// Request id 0 comes back as the what argument of onSucceed and onFailed, but neither
		// method checks it here.
		CallServer.getRequestInstance().add(getActivity(), 0, mRequest_cr, this, true, true);
	}

	@Override
	public void onSucceed(int what, String response) {
		loadCrList(response);
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception,int responseCode, long networkMillis) {
		// Only a response code of 9999 shows a toast with the exception message; any other failure
		// leaves the screen unchanged.
		if (responseCode == 9999) {
			ToastUtil.show(getActivity(), "服务器返回错误：\n" + exception.getMessage(),ToastUtil.LENGTH_LONG);
		}
	}

	//解析后台传过来的数据
	private void loadCrList(String response) {
		// A JSONException, such as from a malformed body or a missing "data" key, is caught and
		// ignored, so neither the list nor the empty text changes.
		try {
			JSONObject jobj;
			jobj = new JSONObject(response);
			JSONArray resultJarray = (JSONArray) jobj.get("data");
			// The array is turned back into a string and mapped by fastjson into
			// ConsumptionRecordInfo objects, which replace crList.
			crList = JSON.parseArray(resultJarray.toString(),ConsumptionRecordInfo.class);
			// Each branch makes exactly one of the ListView and the no-record text visible; on an
			// empty array the adapter keeps its earlier list.
			if(crList.size()>0){ //判断集合是否有数据
				crAdapter.setList(crList);
				notRecordTv.setVisibility(View.GONE);
				crListview.setVisibility(View.VISIBLE);
			}else{ 
				crListview.setVisibility(View.GONE);
				notRecordTv.setVisibility(View.VISIBLE);
			}				
		} catch (JSONException e) {
		} 
	}
	
}
