/*
 * Shows the signed-in user's friends as a sorted, letter-indexed, searchable list with swipe
 * actions on each row. The list is always rebuilt from the friends map held by FriendsListManager.
 * A pull-to-refresh fetches the friend list over HTTP, stores it in that manager, and rebuilds
 * from there. Swipe buttons send blacklist or delete requests and remember the chosen contact in
 * the iMUser field, so the success branch can drop it from the screen and from the manager. All
 * three requests answer through onSucceed and onFailed, told apart by the what codes 0, 1 and 2.
 */
package com.android.hbs.beibouchat.im.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.chat.AddContactActivity;
import com.android.hbs.beibouchat.im.activity.chat.ChatActivity;
import com.android.hbs.beibouchat.im.activity.chat.ContactActivity;
import com.android.hbs.beibouchat.im.activity.chat.GoodFriendInformationActivity;
import com.android.hbs.beibouchat.im.adapter.ContactDeviceAdapter;
import com.android.hbs.beibouchat.im.model.IMFriendInfo;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.CustomSwipeListView;
import com.android.hbs.beibouchat.im.widget.RefreshableView;
import com.android.hbs.beibouchat.im.widget.SideLetterBar;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.CharacterParser;
import com.android.hbs.beibouchat.utils.HanziToPinyin;
import com.android.hbs.beibouchat.utils.PinyinComparatorContact;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.umeng.analytics.MobclickAgent;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactlistFragment extends BaseFragment implements HttpListener<String> {
    private EditText query;
    private ImageButton clearSearch;
    private TextView letterHint;
    private SideLetterBar mSideBar;
    private CustomSwipeListView contactListView;
    private ImageView addContactView;
    private ContactDeviceAdapter contactDeviceAdapter;
    private List<IMUser> contactList;
    private CharacterParser characterParser;
    private PinyinComparatorContact pinyinComparator;
    /**
     * Set true only at the end of initViews; updateOperations returns early until then, so it
     * never touches addContactView before that view has been looked up.
     */
    private boolean isCompleteView = false;
    private RefreshableView refreshableView;
    //界面是否隐藏
    public boolean hidden = false;
    //初始化界面是否成功
    private boolean isInit = false;

    /**
     * Used only by hideSoftKeyboard; obtained in initViews.
     */
    private InputMethodManager inputMethodManager;
    //异步请求
    private Request<String> mRequest_contact;
    private Request<String> mRequest_addblacklist;
    private Request<String> mRequest_delete;
    /**
     * Contact picked by the latest swipe-button tap. The blacklist and delete success branches
     * read it to remove that object, so it must stay set until their response arrives.
     */
    private IMUser iMUser;
    /**
     * True once onActivityCreated has built the views and filled the list for the first time.
     */
    public boolean isInit() {
        return isInit;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_contact_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must exist before refreshContactList, which sets the adapter on contactListView.
        // contactList is created after the listeners are attached, but they only read it when
        // invoked.
        initViews();
        contactList = new ArrayList<>();
        refreshContactList();
        isInit = true;

        // Half a second after setup the runnable calls finishRefreshing once, independent of any
        // request.
        handler.postDelayed(runnable, 500);
    }


    private void initViews() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparatorContact();
        setImmerseLayout(getView().findViewById(R.id.contact_title_bar));
        mSideBar = (SideLetterBar) getView().findViewById(R.id.contact_list_sidrbar);
        letterHint = (TextView) getView().findViewById(R.id.floating_header);
        mSideBar.setTextView(letterHint);
        //设置listview
        contactListView = (CustomSwipeListView) getView().findViewById(R.id.contact_list);
        contactListView.initMenuLength(170);

        refreshableView = (RefreshableView) getView().findViewById(R.id.refreshable_view);
        // A pull starts the what-0 fetch; the refresh indicator is closed later by the response
        // paths, not here.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                getContactListData();
            }
        }, 0);
        mSideBar.setOnTouchingLetterChangedListener(new SideLetterBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // An empty list also covers the case where refreshContactList found no friends map
                // and never created an adapter. getPositionForSection gives -1 when no section
                // starts with the touched letter, and then the scroll is skipped.
                if (contactList.size() > 0) {
                    int position = contactDeviceAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        contactListView.setSelection(position);
                    }
                }
            }
        });

        query = (EditText) getView().findViewById(R.id.query);
        query.setHint(R.string.search);
        clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the adapter's filter; an Android Filter works
                // asynchronously, so the rows update after this returns.
                contactDeviceAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

       clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty sequence, which resets the
                // filter and hides this button again.
                query.getText().clear();
                hideSoftKeyboard();
            }
        });
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mIntent for the detail screen is built for every row but started only in the
                // final branch; isInBlackList is always sent as "0" from this list.
                IMUser iMUser = (IMUser) contactDeviceAdapter.getItem(position);
                Intent mIntent=new Intent(getActivity(),GoodFriendInformationActivity.class);
                mIntent.putExtra("Name", iMUser.getNick());
                mIntent.putExtra("id", iMUser.getUsername());
                mIntent.putExtra("url", iMUser.getAvatar());
                mIntent.putExtra("Remark",iMUser.getRemark());
                mIntent.putExtra("Location",iMUser.getLocation());
                mIntent.putExtra("isInBlackList","0");
                // Routing: the phone_contacts placeholder row opens ContactActivity. The 1#bdxx
                // row always goes straight to chat. Any other row goes to chat in Beidou login
                // mode, and to the detail screen otherwise.
                if (iMUser.getUsername().equals("phone_contacts")) {
//                    通讯录好友
                    startActivity(new Intent(getActivity(), ContactActivity.class));
                } else if(iMUser.getUsername().equals("1#bdxx")){
//                     北斗消息不能查看详情
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("userId", iMUser.getUsername());
                    intent.putExtra("userName", iMUser.getNick());
                    startActivity(intent);
                }else{
                    if (Global.getInstance().getIsBeiDouLogin()) {
//                      北斗模式
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("userId", iMUser.getUsername());
                        intent.putExtra("userName", iMUser.getNick());
                        startActivity(intent);
                    } else {
                        startActivity(mIntent);
                    }
                }

            }
        });
        addContactView = (ImageView) getView().findViewById(R.id.iv_new_contact);
        addContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddContactActivity.class));

            }
        });
        isCompleteView = true;

    }

    /**
     *  获取联系人列表数据
     * */
    private void getContactListData() {
        UserInfo loginUser = Global.getInstance().getUserInfo();
        // Without a logged-in user nothing is sent.
        if(loginUser != null){
            mRequest_contact = NoHttp.createStringRequest("http://dipper.example:10009/dipper/api/v1/friendList", RequestMethod.GET);
            mRequest_contact.add("imUserId",loginUser.getId());
            // Request code 0 marks the friend-list fetch in onSucceed and onFailed.
            CallServer.getRequestInstance().add(getActivity(),0,mRequest_contact,this,true,false);
        }
    }
    /**
     * 添加到黑名单
     * @param imUser
     */
    private void addToBlacklist(IMUser imUser){
        mRequest_addblacklist = NoHttp.createStringRequest("http://dipper.example:10009/dipper/api/v1/blackName", RequestMethod.POST);
        // The contact's username is sent as the id parameter.
        mRequest_addblacklist.add("id",imUser.getUsername());
        // Request code 1 routes the reply to the blacklist branch of loadResponseResult.
        CallServer.getRequestInstance().add(getActivity(),1,mRequest_addblacklist,this,true,true);
    }

    /**
     * 删除联系人
     * @param imUser
     */
    private void deleteContact(IMUser imUser){
        mRequest_delete = NoHttp.createStringRequest("http://dipper.example:10009/dipper/api/v1/friend", RequestMethod.DELETE);
        mRequest_delete.add("userId",imUser.getUsername());
        // Request code 2 routes the reply to the delete branch of loadResponseResult.
        CallServer.getRequestInstance().add(getActivity(),2,mRequest_delete,this,true,true);

    }

    @Override
    public void onSucceed(int what, String response) {
        // Arguments are swapped into loadResponseResult's (response, what) order.
        loadResponseResult(response,what );
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only the list fetch has a refresh indicator to close; failed blacklist or delete calls
        // leave the list untouched.
        switch (what){
            case 0:
                refreshableView.finishRefreshing();
                break;
        }

        // For this response code the exception message is parsed as a JSON object and its
        // "message" field is toasted. If the message isn't JSON or lacks that field, only the
        // stack trace is printed.
        if(responseCode == 9999){
            String errorMessage;
            try {
                JSONObject error = new JSONObject(exception.getMessage());
                errorMessage = error.getString("message");
                ToastUtil.show(getActivity(),errorMessage,ToastUtil.LENGTH_LONG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void loadResponseResult(String response,int what) {
       try {
            // Every reply is expected to be a JSON object. A parse failure for code 0 still closes
            // the refresh indicator in the catch below.
            JSONObject resultObj = new JSONObject(response);
           switch (what){
               case 0:
                   // The "data" value is re-serialised and parsed with fastjson into IMFriendInfo
                   // objects.
                   List<IMFriendInfo> friends = JSON.parseArray(resultObj.get("data")
                           .toString(), IMFriendInfo.class);

                   // An empty array leaves the manager and the shown list as they were, and only
                   // closes the indicator.
                   if (friends.size() > 0) {
                     // filledData assigns index letters before the manager loads the friends.
                     getFriendsList(filledData(friends));
                   } else {
                       refreshableView.finishRefreshing();
                   }
                   break;

               case 1:
                   // The row is removed from the screen first, then the manager drops the same
                   // username so later rebuilds don't bring it back.
                   updateList(resultObj);
                   //添加到黑名单
                   FriendsListManager.getInstance().addBlacklist(iMUser.getUsername());
                   break;
               case 2:
                   updateList(resultObj);
                   FriendsListManager.getInstance().deleteFriends(iMUser.getUsername());
                   break;
           }
        } catch (JSONException e) {
            e.printStackTrace();
            if (what == 0) {
                refreshableView.finishRefreshing();
            }
        }
    }

    public void updateOperations() {
        if (isCompleteView == false){
            return ;
        }
        // The add-contact button is shown and clickable only outside Beidou login mode, and is
        // hidden completely inside it.
        if (!Global.getInstance().getIsBeiDouLogin()){
            addContactView.setVisibility(View.VISIBLE);
            addContactView.setEnabled(true);
        }else {
            addContactView.setVisibility(View.GONE);
            addContactView.setEnabled(false);
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Kept in a public field for other code to read; on becoming visible, the add button is
        // re-checked because the login mode may have changed.
        this.hidden = hidden;
        if (!hidden) { // 显示
            updateOperations();
        }
    }

    private void updateList(JSONObject resultObj) {
        // Removes the swiped contact and redraws the adapter. It then closes the swipe menu of the
        // row that was last swiped open.
        contactList.remove(iMUser);
        contactDeviceAdapter.notifyDataSetChanged();
        contactListView.hiddenRight(contactListView.getPreItemView());
        try {
            // The server's "message" text is toasted; if it is missing, only the stack trace is
            // printed.
            ToastUtil.show(getActivity(),resultObj.getString("message"),ToastUtil.LENGTH_LONG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The manager must be loaded first, because refreshContactList reads the friends back from it
     * rather than from this argument.
     */
    private void getFriendsList(List<IMFriendInfo> friendlist ) {
        //加载联系人信息
        FriendsListManager.getInstance().loadFriendList(friendlist);
        refreshContactList();
        refreshableView.finishRefreshing();
    }

    public  void refreshContactList(){
        Map<String, IMUser> users = FriendsListManager.getInstance().getFriendsList();
        // Cleared even when the manager returns null; in that case nothing below runs, and the
        // previous adapter stays on screen.
        contactList.clear();
        if (users != null) {
            Iterator<Map.Entry<String, IMUser>> it = users.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IMUser> entry = it.next();
                // The two special keys are skipped here and re-added separately below. This keeps
                // each of them to a single row with its own handling.
                if(!entry.getKey().equals("phone_contacts") && !entry.getKey().equals("1#bdxx"))
                contactList.add(entry.getValue());
            }
            IMUser assistant = users.get("1#bdxx");
            if(assistant != null){
                // The header of the 1#bdxx user object is cleared before it is inserted at the
                // front.
                assistant.setHeader(null);
                contactList.add(0,assistant);
            }
            if (!Global.getInstance().getIsBeiDouLogin()){
//            手机通讯录
                IMUser phoneContacts = new IMUser("phone_contacts",getActivity().getString(R.string.contact_text));
                contactList.add(0,phoneContacts);
            }

            // Sorting runs after the front inserts, so the final row order is whatever
            // pinyinComparator decides.
            Collections.sort(contactList, pinyinComparator);
            // A new adapter replaces the old one on every rebuild. The search watcher and side bar
            // read the field, so they pick up the newest adapter.
            contactDeviceAdapter = new ContactDeviceAdapter(getActivity(), contactListView.getRightViewWidth());
            contactListView.setAdapter(contactDeviceAdapter);

            contactDeviceAdapter.setList(contactList);

            //右侧侧滑点击事件
            contactDeviceAdapter.setOnRightItemClickListener(new ContactDeviceAdapter.onRightItemClickListener() {
                @Override
                public void onRightItemClick(View v, int position) {
                    // Stored in the field so the matching success branch knows which contact to
                    // remove.
                    iMUser = (IMUser) contactDeviceAdapter.getItem(position);
                    if(iMUser == null){
                        return;
                    }
                    switch (v.getId()) {
                        case R.id.contact_item_blacklist_tv:
                           addToBlacklist(iMUser);
                            break;
                        case R.id.contact_item_delete_tv:
                            deleteContact(iMUser);
                            break;
                    }

                }
            });
        }
    }


    /**
     * Gives each friend an index letter. An empty name gets "#". Otherwise the first pinyin target
     * of the first character decides: if it starts with an ASCII letter, the upper-cased first
     * letter of the full spelling is used; if it starts with a digit or any other character, "#"
     * is used. Example: a name whose first character spells "zhang" is indexed under "Z".
     */
    private List<IMFriendInfo> filledData(List<IMFriendInfo> friends) {
        for (IMFriendInfo imf : friends) {
            if (imf.getName().equals("")) {
                imf.setFirstLetter("#");
                continue;
            }
            String pinyin = characterParser.getSpelling(imf.getName());
            String firstPinyin = HanziToPinyin.getInstance().get(imf.getName().substring(0, 1)).get(0).target;
            String headerName = firstPinyin.substring(0, 1).toUpperCase();
            String sortString = pinyin.substring(0, 1).toUpperCase();

            char head = headerName.toLowerCase().charAt(0);
            // 正则表达式，判断首字母是否是英文字母
            if (headerName.matches("[A-Z]")) {
                if (head < 'a' || head > 'z') {
                    imf.setFirstLetter("#");
                } else {
                    if (Character.isDigit(headerName.charAt(0))) {
                        imf.setFirstLetter("#");
                    } else {
                        imf.setFirstLetter(sortString.toUpperCase());
                    }
                }
            } else {
                imf.setFirstLetter("#");
            }
        }
        return friends;
    }


    /**
     * 隐藏软键盘
     */
    void hideSoftKeyboard() {
        // Hides the keyboard only when the window isn't already in the hidden soft-input state and
        // some view holds focus.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the add button on every resume, since the login mode may change while the
        // fragment is away.
        updateOperations();
        // Page tracking starts here and is closed by the matching onPageEnd call in onPause, using
        // the same page name.
        MobclickAgent.onPageStart("ContactlistFragment"); //统计页面
    }




    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactlistFragment");
    }

    /**
     * Created with the fragment, so the delayed runnable runs on the thread that built it, which
     * is normally the main thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            refreshableView.finishRefreshing();
        }
    };
}
