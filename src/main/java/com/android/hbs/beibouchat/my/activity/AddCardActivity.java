/*
 * Adds a card number with a remark, or edits the remark and in-use flag of an existing card; the
 * "state" extra chooses the mode ("1" adds, "0" edits). The header's right button calls
 * submitResult. Without a BeiDou login it sends an HTTP POST (add, what=0) or PUT (edit, what=1)
 * through CallServer, and the reply is handled in loadResponseResult. With a BeiDou login it binds
 * the number through BeiDouManager instead. Every path rewrites the cached card list under
 * "getBdCardListCacheUrl" so at most the newly chosen card is marked "1". It also updates the
 * user's beidouId in Global to match isCurrent.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.model.BdCardInfo;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加和修改卡号备注
 */
public class AddCardActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {

    private Context mContext;
    private HbsHeader mTitle;

    /**
     * Blocks a second submit while an add request is pending. It is set only by addCard and
     * cleared by onFailed and loadResponseResult.
     */
    private boolean isRunning = false;//判断是否正在添加或修改卡号
    public FloatGuideUtil floatGuideUtil;//浮层

    /**
     * isCurrent is 1 when the card is to be the one in use and 0 otherwise, and the toggle
     * listener flips it. textUse keeps the edit-mode starting value, so submitResult can tell
     * whether the flag changed.
     */
    int isCurrent, textUse;
    String remark, number, state;

    private EditText editCard;
    private EditText editNote;
    private TextView textCard;
    private ImageView cardUse;
    private ImageView cardUseCheck;
    private RelativeLayout relaUse;

    private CacheManager cmanager;

    /**
     * Built in submitResult for the add path. addCard, addDataCache, loadResponseResult and
     * loadCardList all read it afterwards.
     */
    BdCardInfo bdCardInfo;
    /**
     * Becomes "1" only on the first run of this screen. A successful HTTP add then returns it to
     * the caller as a result extra.
     */
    private String isOne = "2";

    private Request<String> request_addCard;//发送请求
    private Request<String> request_updateCard;//发送请求

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_add_card_activity);

        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this,this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        cmanager = new CacheManager();
        initView();
    }

    private void initView() {
        editCard = (EditText) findViewById(R.id.edit_card);
        editNote = (EditText) findViewById(R.id.edit_card_note);
        textCard = (TextView) findViewById(R.id.text_card);
        cardUse = (ImageView) findViewById(R.id.card_use_ImageView);
        cardUseCheck = (ImageView) findViewById(R.id.card_use_ImageView_check);
        relaUse = (RelativeLayout) findViewById(R.id.rela_use);


        // A missing extra defaults to 1, so the card starts marked as in use.
        isCurrent = getIntent().getIntExtra("isCurrent", 1);
        state = getIntent().getStringExtra("state");
        relaUse.setOnClickListener(listener);
        if (state.equals("1")) {//添加卡号
            // When adding with a BeiDou login, the in-use toggle is disabled, so isCurrent keeps
            // the value passed in the intent.
            if (Global.getInstance().getIsBeiDouLogin()) {
                relaUse.setOnClickListener(null);
                relaUse.setEnabled(false);

            } else {
                relaUse.setEnabled(true);
            }

        } else {//修改卡号备注
            // Snapshot of the starting flag, compared later to skip an edit that changed nothing.
            textUse = isCurrent;
            relaUse.setEnabled(true);
        }
        if (isCurrent == 0) {
            isSelected(true);
        } else {
            isSelected(false);
        }

        // In edit mode the number is shown read-only, and the cursor is placed after the existing
        // remark.
        if (state.equals("0")) {
            relaUse.setEnabled(true);
            remark = getIntent().getStringExtra("cardNote");
            number = getIntent().getStringExtra("cardNum");
            editCard.setVisibility(View.GONE);
            textCard.setVisibility(View.VISIBLE);
            textCard.setText(number);
            editNote.setText(remark);
            editNote.setSelection(remark.length());
        }

        // isFirstRunBdAddNumber clears its preference on the first call, so the guide overlay is
        // created only once per install.
        if (isFirstRunBdAddNumber()) {
            if (floatGuideUtil == null) {
                floatGuideUtil = new FloatGuideUtil(this, R.drawable.floatguide_bdnumber_operate, "GuideView");
            }
            isOne = "1";
        }
    }


    private void isSelected(boolean is) {
        if (is) {
            cardUse.setVisibility(View.VISIBLE);
            cardUseCheck.setVisibility(View.GONE);
        } else {
            cardUse.setVisibility(View.GONE);
            cardUseCheck.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Toggles which image is visible and keeps isCurrent in step. For example, with cardUse
     * visible (isCurrent 0), a tap shows cardUseCheck and sets isCurrent to 1.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (cardUse.getVisibility() == View.VISIBLE) {
                cardUse.setVisibility(View.GONE);
                cardUseCheck.setVisibility(View.VISIBLE);
                isCurrent = 1;
            } else {
                cardUse.setVisibility(View.VISIBLE);
                cardUseCheck.setVisibility(View.GONE);
                isCurrent = 0;
            }

        }
    };

    private void addCard() {
        isRunning = true;
        //发送添加卡的请求
        request_addCard = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/navigation", RequestMethod.POST);
        request_addCard.add("remark", bdCardInfo.getRemark());
        request_addCard.add("number", bdCardInfo.getNumber());
        request_addCard.add("isCurrent", bdCardInfo.getIsCurrent());
        // Request id 0 sends the reply to the add branch of loadResponseResult.
        CallServer.getRequestInstance().add(mContext, 0, request_addCard, this, true,true);

    }



    private void updateCard() {
        //发送修改卡的请求
        request_updateCard = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/navigation", RequestMethod.PUT);
        request_updateCard.add("number", number);
        request_updateCard.add("isCurrent", isCurrent);
        request_updateCard.add("remark", editNote.getText().toString());
        CallServer.getRequestInstance().add(mContext, 1, request_updateCard, this, true, true);

    }


    @Override
    public void onSucceed(int what, String string) {
        loadResponseResult(string, what);
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        isRunning = false;
        // Only response code 9999 produces a toast. Any other failure just re-enables submitting.
        if(responseCode == 9999) {
            ToastUtil.show(mContext, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
        }
    }

    /**
     * isRunning is cleared before parsing. If the reply has no "message" field, a JSONException
     * skips the cache update and finish, and the screen stays open.
     */
    private void loadResponseResult(String response, int what) {
        isRunning = false;

        try {
            JSONObject resultObj = new JSONObject(response);

            ToastUtil.show(mContext, resultObj.getString("message"), ToastUtil.LENGTH_LONG);
            switch (what) {
                case 0://添加卡
                    addDataCache();
                    // A card added as in use becomes the user's current beidouId.
                    if (isCurrent == 1) {
                        Global.getInstance().getUserInfo().setBeidouId(bdCardInfo.getNumber());
                    }
                    if (isOne.equals("1")) {
                        Intent intent = new Intent();
                        intent.putExtra("isOne", isOne);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        finish();
                    }
                    break;

                case 1://修改卡
                    // If the edited card was the user's current card and is now unset, the id is
                    // cleared. If the card is now set as in use, it becomes the current id.
                    // Otherwise the id is left unchanged.
                    if(number.equals(Global.getInstance().getUserInfo().getBeidouId()) && isCurrent == 0) {//当前卡变成取消使用当前卡
                        Global.getInstance().getUserInfo().setBeidouId("");
                    } else if (isCurrent == 1) {
                        Global.getInstance().getUserInfo().setBeidouId(number);
                    }

                    updateCache();
                    finish();
                    break;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * With isCurrent 1, every other cached card is set to "0" and the edited card takes the new
     * flag and remark. For example, [A:"1", B:"0"] edited on B gives [A:"0", B:"1"]. With
     * isCurrent 0, only the edited card changes and the loop stops there. If there is no cached
     * list, nothing is written.
     */
    private void updateCache() {
        ArrayList<BdCardInfo> bdcard_list = getDataCache();//从缓存获取号码列表
        if (bdcard_list != null) {
            //update cache
            for (BdCardInfo bdCardInfo : bdcard_list) {
                if (isCurrent == 1) {//设置为使用当前卡
                    if (bdCardInfo.getNumber().equals(number)) {
                        bdCardInfo.setIsCurrent(isCurrent + "");
                        bdCardInfo.setRemark(editNote.getText().toString());
                    } else {
                        bdCardInfo.setIsCurrent("0");
                    }
                } else {//取消使用当前卡
                    if (bdCardInfo.getNumber().equals(number)) {
                        bdCardInfo.setIsCurrent(isCurrent + "");
                        bdCardInfo.setRemark(editNote.getText().toString());
                        break;
                    }
                }

            }
            cmanager.creata("getBdCardListCacheUrl", null, JSON.toJSONString(bdcard_list));// 缓存

        }
    }

    /**
     * Returns null when nothing is cached or the text is not a JSON array. The org.json parse acts
     * as a check before the fastjson conversion.
     */
    private ArrayList<BdCardInfo> getDataCache() {
        String cardListStr = cmanager.get("getBdCardListCacheUrl", null);// 读取缓存
        if (cardListStr != null) {
            JSONArray resultJarray;
            try {
                resultJarray = new JSONArray(cardListStr);
                return (ArrayList<BdCardInfo>) JSON.parseArray(resultJarray.toString(), BdCardInfo.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Appends the new card to the cached list, first clearing every other card's flag when the new
     * one is in use. Nothing happens when no list is cached.
     */
    private void addDataCache() {
        ArrayList<BdCardInfo> bdcard_list = getDataCache();//从缓存获取号码列表
        if (bdcard_list != null) {
            if(isCurrent == 1) {//将其他使用当前卡变为不使用当前卡
                for(BdCardInfo info : bdcard_list) {
                    info.setIsCurrent("0");
                }
            }

            bdcard_list.add(bdCardInfo);
            //update cache
            cmanager.creata("getBdCardListCacheUrl", null, JSON.toJSONString(bdcard_list));// 缓存

        }
    }

    /**
     * Reads the flag (default true) and then always stores false, so only the first call ever
     * returns true. commit writes synchronously.
     */
    private Boolean isFirstRunBdAddNumber() {
        SharedPreferences sharedPreferences = getSharedPreferences("share",
                MODE_PRIVATE);
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRunBdAddNumber", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstRunBdAddNumber", false);
        editor.commit();
        return isFirstRun;
    }


    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 16936;
        obj.mTitle = getString(R.string.bdcard);
        obj.mRightStr = getString(R.string.save);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }


    @Override
    public boolean OnChildClick(View v) {
        // Relies on every header child view carrying an Integer tag. LEFT_ID closes the screen and
        // RIGHT_ID saves.
        int tag = (Integer) v.getTag();

        switch (tag) {
            case HbsHeader.LEFT_ID:
                finish();
                break;

            case HbsHeader.RIGHT_ID:
                submitResult();
                break;

            default:
                break;


        }
        return false;
    }

    private void submitResult() {
        String cardNote = editNote.getText().toString();
        String cardNumber = editCard.getText().toString();

        // Edit mode needs a non-empty remark. An unchanged remark together with an unchanged flag
        // just closes the screen and sends nothing.
        if (state.equals("0")) {
            if (!isRunning) {
                if (cardNote != null && !cardNote.equals("")) {

                    if (cardNote.equals(this.remark) && textUse == isCurrent) {
                        finish();
                    } else {
                        if (!Global.getInstance().getIsBeiDouLogin()) {
                            updateCard();

                        } else {
                            updateBD();
                        }
                    }
                } else {
                    ToastUtil.show(mContext, mContext
                            .getString(R.string.input_note),ToastUtil.LENGTH_LONG);
                }
            } else {

                ToastUtil.show(mContext,
                        mContext.getString(R.string.is_submitted_in),
                        ToastUtil.LENGTH_LONG);


            }

        } else {


            // Add mode needs a non-empty remark and a number of exactly 6 characters. For example,
            // "12345" is rejected and "123456" passes.
            if (cardNumber == null || cardNumber.equals("") || cardNote == null
                    || cardNote.equals("") || editCard.getText().length() != 6) {

                ToastUtil.show(mContext,
                        mContext.getString(R.string.input_bdcard_name),
                        ToastUtil.LENGTH_LONG);

            } else {
                if (!isRunning) {
                    String remark = editNote.getText().toString();
                    String beidouId = editCard.getText().toString();

                    // The same object is reused on a later submit, so its fields are overwritten
                    // rather than a second card being created.
                    if (bdCardInfo == null) {
                        bdCardInfo = new BdCardInfo();
                    }
                    bdCardInfo.setNumber(beidouId);
                    bdCardInfo.setIsCurrent(isCurrent + "");
                    bdCardInfo.setRemark(remark);
                    if (!Global.getInstance().getIsBeiDouLogin()) {
                        addCard();
                    } else {
                        // With a BeiDou login the card is also kept in a separate list under
                        // "addBdCardInfo". If reading that list fails, it starts empty.
                        List<BdCardInfo> addBdcard_list = new ArrayList<BdCardInfo>();
                        String addBdcardListStr = cmanager.get("addBdCardInfo",null);// 读取缓存
                        if(addBdcardListStr != null && !addBdcardListStr.equals("")) {
                            JSONArray resultJarray;
                            try {

                                resultJarray = new JSONArray(addBdcardListStr);

                                addBdcard_list = JSON.parseArray(resultJarray.toString(), BdCardInfo.class);
                            } catch (JSONException e) {

                                e.printStackTrace();

                            }
                        }

                        String jsonArrayStr;
                        // A new in-use card clears the flag on every stored entry. For example,
                        // pending [X:"1"] plus Y:"1" is stored as [X:"0", Y:"1"].
                        if(bdCardInfo.getIsCurrent().equals("1")) {
                            List<BdCardInfo> bdcardList = new ArrayList<BdCardInfo>();
                            for(BdCardInfo bdc : addBdcard_list) {
                                if(bdc.getIsCurrent().equals("1")) {
                                    bdc.setIsCurrent("0");
                                    bdcardList.add(bdc);
                                } else {
                                    bdcardList.add(bdc);
                                }
                            }
                            bdcardList.add(bdCardInfo);
                            jsonArrayStr = com.alibaba.fastjson.JSONArray.toJSON(bdcardList).toString();

                        } else {
                            addBdcard_list.add(bdCardInfo);
                            jsonArrayStr = com.alibaba.fastjson.JSONArray.toJSON(addBdcard_list).toString();

                        }

                        cmanager.creata("addBdCardInfo",
                                null,
                                jsonArrayStr);//写入缓存
                        // The main list is updated and the number bound only when a card list is
                        // already cached. Otherwise the activity stays open after writing the
                        // pending list.
                        String cardListStr = cmanager.get("getBdCardListCacheUrl", null);// 读取缓存
                        if (cardListStr != null) {
                            JSONArray resultJarray;
                            try {
                                resultJarray = new JSONArray(cardListStr);

                                loadCardList(resultJarray, bdCardInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                } else {

                    ToastUtil.show(mContext,
                            mContext.getString(R.string.is_submitted_in),
                            ToastUtil.LENGTH_LONG);

                }
            }
        }
    }

    /**
     * Writes the card into the cached list before binding. Each updateUsingState call rebuilds
     * from the same resultJarray, so the later write replaces the earlier one instead of adding
     * the card twice. On error the card is stored with "0", state becomes "0", and the screen
     * closes anyway.
     */
    private void loadCardList(final JSONArray resultJarray, final BdCardInfo bdcard) throws JSONException {
        updateUsingState(resultJarray, bdcard, true);

        BeiDouManager.getInstance().BindingNumber(bdcard.getNumber(),
                new BeiDouManager.BeiDouRXACK() {

                    @Override
                    public void okBeiDouRXACK(String content) {
                        toast(content);
                        updateUsingState(resultJarray, bdcard, true);
                        finish();
                    }

                    @Override
                    public void errorBeiDouRXACK(String content) {
                        toast(mContext.getString(R.string.add_card_error));
                        state = "0";
                        bdcard.setIsCurrent("0");
                        updateUsingState(resultJarray, bdcard, false);
                        finish();
                    }
                });


    }

    /**
     * Binds the existing number. On acknowledgement the cache and the global id are updated and
     * the screen closes, but only when a card list is cached. On error a toast is shown and the
     * screen stays open.
     */
    private void updateBD() {
        BeiDouManager.getInstance().BindingNumber(number,
                new BeiDouManager.BeiDouRXACK() {

                    @Override
                    public void okBeiDouRXACK(String content) {
                        toast(content);
                        String cardListStr = cmanager.get("getBdCardListCacheUrl", null);// 读取缓存
                        if (cardListStr != null) {
                            updateCache();
                            if (number.equals(Global.getInstance().getUserInfo().getBeidouId()) && isCurrent == 0) {
                                Global.getInstance().getUserInfo().setBeidouId("");
                            } else if (isCurrent == 1) {
                                Global.getInstance().getUserInfo().setBeidouId(number);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void errorBeiDouRXACK(String content) {
                        toast(mContext.getString(R.string.update_card_error));

                    }
                });
    }


    /**
     * Posts the toast to the UI thread, so the BeiDouManager callbacks can call it from any
     * thread.
     */
    private void toast(final String str) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtil.show(mContext, str, ToastUtil.LENGTH_LONG);
            }
        });
    }


    /**
     * Parses a fresh list from resultJarray on every call and appends bdcard to it. The state
     * parameter hides the field of the same name. When state is true and bdcard is "1", all other
     * cards are set to "0". For example, [A:"1"] plus B:"1" gives [A:"0", B:"1"]. When state is
     * false, the card is appended with the flag the caller set.
     */
    private void updateUsingState(JSONArray resultJarray, BdCardInfo bdcard, boolean state) {
        List<BdCardInfo> bdcard_list = new ArrayList<BdCardInfo>();


        //得到新的卡列表
        bdcard_list = JSON.parseArray(resultJarray.toString(), BdCardInfo.class);
        List<BdCardInfo> bdcardList = new ArrayList<BdCardInfo>();
        String jsonArrayStr;
        if(state) {
            if(bdcard.getIsCurrent().equals("1")) {
                for(BdCardInfo bdc : bdcard_list) {
                    bdc.setIsCurrent("0");
                    bdcardList.add(bdc);
                }
                bdcardList.add(bdcard);
                jsonArrayStr = com.alibaba.fastjson.JSONArray.toJSON(bdcardList).toString();

            } else {
                bdcard_list.add(bdcard);
                jsonArrayStr = com.alibaba.fastjson.JSONArray.toJSON(bdcard_list).toString();

            }

        } else {
            bdcard_list.add(bdcard);
            jsonArrayStr = com.alibaba.fastjson.JSONArray.toJSON(bdcard_list).toString();
        }
        cmanager.creata("getBdCardListCacheUrl", null,
                jsonArrayStr);


    }





}
