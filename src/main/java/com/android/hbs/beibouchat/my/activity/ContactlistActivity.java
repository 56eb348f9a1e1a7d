/*
 * Lets the user pick one friend from an alphabetically grouped list and returns that friend's
 * phone number and nick to the calling activity. onCreate builds the header and side letter bar,
 * then fills contactList from the cached friends map and calls deployContactlist, which gives each
 * entry a header letter, sorts, binds the adapter and sets the click handler. A second source, a
 * network friend list request with id 0, feeds onSucceed and loadContactlistResult into the same
 * list and the same deploy step. The side bar, the adapter and the click handler all index into
 * the shared contactList, so its sorted order is what keeps them in step.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.model.IMFriendInfo;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.SideLetterBar;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.adapter.ContactSelectAdapter;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.CharacterParser;
import com.android.hbs.beibouchat.utils.HanziToPinyin;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactlistActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {

    private HbsHeader mTitle;

    private Context mContext;
    private Request<String> mRequest_contactlist;
    private CharacterParser characterParser;
    ContactSelectAdapter contactAdapter;

    private SideLetterBar mSideBar;
    private TextView professionDialog;
    private ListView contactListView;



    /**
     * The single backing list for the adapter, the side bar lookup and item clicks; both loading
     * paths append to it, and it is never cleared.
     */
    List<IMUser> contactList = new ArrayList<IMUser>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_contact_activity);

        initView();
        getCacheData();
    }

    private void initView() {
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));

        characterParser = CharacterParser.getInstance();//获取汉字转拼音的中间件实例

        mSideBar = (SideLetterBar) this.findViewById(R.id.contact_sidrbar);
        professionDialog = (TextView) this.findViewById(R.id.contact_dialog);
        mSideBar.setTextView(professionDialog);


        contactListView = (ListView) this.findViewById(R.id.contact_list);
        mSideBar.setOnTouchingLetterChangedListener(new SideLetterBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // An empty list skips the lookup; a letter with no matching section gives -1 and
                // leaves the scroll position unchanged.
                if (contactList.size() > 0) {
                    int position = contactAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        contactListView.setSelection(position);
                    }
                }

            }
        });
    }

    private void getCacheData() {

        Map<String, IMUser> contactslist = FriendsListManager.getInstance().getFriendsList();
        for (String username : contactslist.keySet()) {

            // Entries whose username is one of these two fixed identifiers are left out, so the
            // picker shows only ordinary friends.
            if (!contactslist.get(username).getUsername().equals("1#bdxx") &&
                    !contactslist.get(username).getUsername().equals("phone_contacts")) {
                contactList.add(contactslist.get(username));
            }
        }

        deployContactlist();
    }

    private void getContactsList() {
        UserInfo loginuser = Global.getInstance().getUserInfo();
        if (loginuser != null) {
            mRequest_contactlist = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/friendList"

                    , RequestMethod.GET);

            mRequest_contactlist.add("imUserId", loginuser.getId());

            // Request id 0 is the value onSucceed switches on to route the response to
            // loadContactlistResult.
            CallServer.getRequestInstance().add(mContext, 0, mRequest_contactlist, this, true, true);
        }
    }

    @Override
    public void onSucceed(int what, String response) {

        switch (what) {

            case 0:
                loadContactlistResult(response);
                break;
        }


    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

        // For response code 9999 the exception message is parsed as JSON and its "message" field
        // is shown as a toast; if that text is not JSON, the stack trace is printed and nothing is
        // shown.
        if (responseCode == 9999) {
            try {
                JSONObject js = new JSONObject(exception.getMessage());
                String msg = js.getString("message");
                ToastUtil.show(mContext, msg, ToastUtil.LENGTH_LONG);

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }
    }

    private void loadContactlistResult(String response) {
        try {

            JSONObject jsonObject = new JSONObject(response);
           // The "data" field must be a JSON array of friend objects; a missing field throws
           // JSONException, which the catch below prints.
           List<IMFriendInfo> friendlist= JSON.parseArray(jsonObject.get("data").toString(), IMFriendInfo.class);

            for (IMFriendInfo imFriendInfo : friendlist) {
                IMUser imUser = new IMUser();
                imUser.setAvatar(imFriendInfo.getAvatarUrl());
                imUser.setNick(imFriendInfo.getFriendName());
                imUser.setPhone(imFriendInfo.getPhone());
                // The exclusion matches the cache path, but here it tests the friend id, because
                // the IMUser built above has no username set.
                if(!imFriendInfo.getFriendId().equals("1#bdxx")&& !imFriendInfo.getFriendId().equals("phone_contacts")){
                    contactList.add(imUser);
                }

            }

            // New entries are appended to the existing list, so the deploy step re-sorts
            // everything and binds a fresh adapter.
            deployContactlist();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deployContactlist() {

        /*** 根据a-z进行排序源数据 */
        filledData(contactList);
        // Equal headers compare as 0, and "#" always sorts after any letter; other headers compare
        // as strings. For example, headers "B", "#", "A" sort to "A", "B", "#".
        Collections.sort(contactList, new Comparator<IMUser>() {
            @Override
            public int compare(IMUser lhs, IMUser rhs) {

                if (lhs.getHeader().equals(rhs.getHeader())) {
                    return 0;
                } else if (rhs.getHeader().equals("#")) {
                    return -1;
                } else if (lhs.getHeader().equals("#")) {
                    return 1;
                } else {
                    return lhs.getHeader().compareTo(rhs.getHeader());
                }
            }

        });


        // setList receives the same contactList instance, so list positions match the adapter's
        // rows and the click handler's indexes.
        contactAdapter = new ContactSelectAdapter(mContext);
        contactListView.setAdapter(contactAdapter);

        contactAdapter.setList(contactList);

           contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                   // The position indexes the sorted contactList directly; a null entry shows a
                   // toast and keeps the activity open.
                   IMUser imuser = contactList.get(position);
                   if(imuser!=null){
                       Intent intent = new Intent();
                       intent.putExtra("phoneNum", imuser.getPhone());
                       // The returned nick comes from getToNick, not from the getNick value that
                       // the header letters are built from.
                       intent.putExtra("nickName", imuser.getToNick());
                       setResult(RESULT_OK, intent);
                       finish();
                   }else{
                       ToastUtil.show(mContext, mContext.getString(R.string.select_nullity_text), ToastUtil.LENGTH_LONG);
                   }

               }
           });
    }

    /**
     * 为ListView填充数据
     */
    private List<IMUser> filledData(List<IMUser> contactListInfos) {
        // Sets each contact's header to the uppercase first pinyin letter of the nick, or "#" when
        // the nick's first character does not map to a letter or the nick is empty.
        for (IMUser contactListInfo : contactListInfos) {
            // An empty nick gets "#" at once, because the substring calls below would fail on an
            // empty string.
            if (contactListInfo.getNick().equals("")) {
                contactListInfo.setHeader("#");
                continue;
            }
            //汉字转换成拼音
            String pinyin = characterParser.getSpelling(contactListInfo.getNick());

            // The first character alone is converted, and its first pinyin letter decides whether
            // the entry counts as alphabetic; the header itself comes from the full-nick spelling
            // below.
            String firstLetter = HanziToPinyin.getInstance().get(contactListInfo.getNick().substring(0, 1)).get(0).target.substring(0, 1);
            String sortString = firstLetter.toUpperCase();

            //拼音首字母
            String pinyinLetter = pinyin.substring(0, 1).toUpperCase();
            char lowerLetter = sortString.toLowerCase().charAt(0);


            //正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                // The header is the first letter of the characterParser spelling. For example, a
                // nick whose first character converts to "z" passes both tests and gets the header
                // from that spelling, here "Z".
                if (lowerLetter >= 'a' && lowerLetter <= 'z') {

                    if (Character.isDigit(sortString.charAt(0))) {
                        // 存在数字
                        contactListInfo.setHeader("#");
                    } else {
                        contactListInfo.setHeader(pinyinLetter.toUpperCase());
                    }

                } else {
                    contactListInfo.setHeader("#");
                }
            } else {
                contactListInfo.setHeader("#");

            }

        }
        return contactListInfos;
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        // The header passes this activity in as its click listener, so the left button reaches
        // OnChildClick below.
        obj.style = 552;
        obj.mTitle = mContext.getString(R.string.address_book);
        obj.mRightStr = "";
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }

    @Override
    public boolean OnChildClick(View v) {
        // The header's child views carry Integer tags; only LEFT_ID is handled and closes the
        // picker without a result.
        int key = (Integer) v.getTag();
        switch (key) {
            case HbsHeader.LEFT_ID:

                finish();

                break;
        }
        return false;
    }

}
