/*
 * Searches other users by typed text and lists the matches, dropping any marked as blacklisted.
 * Each row can be opened as a profile or added as a friend. Search sends a GET with request code 0
 * and adding sends a POST with code 1. Both answers come back through onSucceed, which routes by
 * that code to searchResult or addFriendResult. The activity and its adapter share the result
 * list. friendToAdd carries the chosen row from the button click to the add response, and after a
 * successful add the activity sends a greeting, stores the friend and broadcasts a friends-update
 * action.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.SearchFriend;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.MessageUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddContactActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {

    private ListView listV;
    private EditText editText;
    private ImageView editDel;
    private Context context;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance never wipes a newer one.
     */
    public static AddContactActivity instance = null;
    private ListViewAdapter adapter;
    /**
     * The same object is passed to the adapter, so clearing it also empties what the adapter
     * shows; a search result replaces the reference.
     */
    private ArrayList<SearchFriend> list = new ArrayList<>();
    private HbsHeader mTitle;
    private Request<String> request_searchFriend;
    private Request<String> request_addFriend;
    private boolean progressShow;
    /**
     * Set by a row's Add button just before addFriend() and read when the code-1 response arrives;
     * a second click before that response overwrites it.
     */
    SearchFriend friendToAdd;
    String searchText;
    private InputMethodManager inputMethodManager;
    private boolean isRunning = false;
    private TextView addContactSearchHasNoResults;
    private RelativeLayout contactRela;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.im_searchfriend_activity);
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        instance = this;
        editText = (EditText) findViewById(R.id.edit_search);
        editDel = (ImageView) findViewById(R.id.edit_del_image);
        addContactSearchHasNoResults = (TextView) findViewById(R.id.add_contact_search_has_no_results);
        listV = (ListView) findViewById(R.id.search_pserson_list);
        // A transparent cache color hint avoids a solid color flashing behind rows while
        // scrolling.
        listV.setCacheColorHint(0);
        contactRela = (RelativeLayout) findViewById(R.id.rela_contact);
        contactRela.setVisibility(View.VISIBLE);
        adapter = new ListViewAdapter(this);
        listV.setAdapter(adapter);
        setSearchTextWatcher();
        editDel.setOnClickListener(listener);

        // The listener accepts either the IME search action or a hardware Enter key and consumes
        // it, so the search never adds a line break.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchForFriends(true);
                    return true;
                }
                return false;
            }
        });
        // 展示GoodFriendInformationActivity
        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position indexes the adapter's own list, which holds the same filtered results
                // that are on screen.
                SearchFriend searchFriend = adapter.getList()
                        .get(position);

                Intent mIntent = new Intent(AddContactActivity.this,
                        GoodFriendInformationActivity.class);
                mIntent.putExtra("Name", searchFriend.getName());
                mIntent.putExtra("id", searchFriend.getId());
                mIntent.putExtra("url", searchFriend.getUrl());
                mIntent.putExtra("Location", searchFriend.getLocation());
                // Any value other than "0" counts as already a friend.
                mIntent.putExtra("whetherFriends", !searchFriend.getIsMyFriend().equals("0"));
                AddContactActivity.this.startActivity(mIntent);
            }
        });
        // Cached for onTouchEvent, which hides the keyboard on taps outside inputs.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        contactRela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 展示ContactActivity

                AddContactActivity.this.startActivity(new Intent(
                        AddContactActivity.this, ContactActivity.class));
            }
        });

    }

    public void back(View v) {
        finish();
    }

    /**
     * Only space characters are removed, so " a b " becomes "ab". An all-space or empty query
     * sends nothing and leaves the current results shown. The parameter shadows the field of the
     * same name and is forwarded to CallServer.
     */
    public void searchForFriends(boolean progressShow) {
        searchText = editText.getText()
                .toString();
        searchText = searchText.replaceAll(" ", "");

        if (searchText.length() > 0) {
            // Request code 0 ties this response to searchResult in onSucceed.
            request_searchFriend = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/searchUser", RequestMethod.GET);
            request_searchFriend.add("searchText", searchText);
            CallServer.getRequestInstance().add(context, 0, request_searchFriend, this, true, progressShow);
        }
    }

    private void addFriend() {
        isRunning = true;
        // Request code 1 routes the response to addFriendResult; the server is sent only the
        // target user id.
        request_addFriend = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/friend", RequestMethod.POST);
        request_addFriend.add("userId", friendToAdd.getId());
        CallServer.getRequestInstance().add(context, 1, request_addFriend, this, true, true);
    }

    @Override
    public void onSucceed(int requestCode, String result) {
        // Codes other than 0 and 1 are ignored.
        switch (requestCode) {
            case 0:
                searchResult(result);
                break;
            case 1:
                addFriendResult();
                break;
        }
    }

    @Override
    public void onFailed(int requestCode, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only responseCode 9999 produces a toast built from the exception message; all other
        // failures pass silently here.
        if (responseCode == 9999) {
            ToastUtil.show(context, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_SHORT);
        }
    }

    /**
     * Expects a JSON object with a "data" array. A missing key or malformed text throws, is caught
     * below, and leaves the list and the no-results label unchanged.
     */
    private void searchResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONArray jsonArr = json.getJSONArray("data");
            if (jsonArr.length() > 0) {
                list = (ArrayList<SearchFriend>) JSON.parseArray(jsonArr.toString(), SearchFriend.class);
                // 移除屏蔽的好友
                for (Iterator<SearchFriend> iter = list.iterator(); iter.hasNext(); ) {
                    SearchFriend s = iter.next();

                    if (s.getIsInBlackList().equals("1")) {
                        iter.remove();
                    }
                }
                adapter.setList(list);
                addContactSearchHasNoResults.setVisibility(list.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            } else {
                // An empty data array clears the shared list in place so the adapter empties too.
                list.clear();
                adapter.setList(list);
                addContactSearchHasNoResults.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addFriendResult() {
        // Marks the added user as a friend and refreshes the rows only if that id is still in the
        // current results; the Add button then redraws in its added state.
        for (SearchFriend friend : list) {
            if (friend.getId().equals(friendToAdd.getId())) {
                friendToAdd.setIsMyFriend("1");
                adapter.setList(list);
                break;
            }
        }

        // The search record is copied into an IMUser whose username is the user's id.
        IMUser user = new IMUser();
        user.setAvatar(friendToAdd.getUrl());
        user.setNick(friendToAdd.getName());
        user.setPhone(friendToAdd.getPhone());
        user.setLocation(friendToAdd.getLocation());
        user.setUsername(friendToAdd.getId());
        // 添加好友成功，发送一条消息
        MessageUtil.addFriendSendText(context, friendToAdd.getId());
        FriendsListManager.getInstance().addFriends(user);
        Intent intent = new Intent();
        intent.setAction("com.android.hbs.beidouchat.action.FRIENDS_UPDATA");
        sendBroadcast(intent);
    }

    /**
     * Keeps its own reference to the results list; rows are filled from it and each row's button
     * can start an add.
     */
    public class ListViewAdapter extends BaseAdapter {
        private ArrayList<SearchFriend> list;
        private Context context;

        public ListViewAdapter(Context context) {
            this.context = context;
        }

        public ArrayList<SearchFriend> getList() {
            return list;
        }

        /**
         * Null is ignored, so the previous rows stay visible.
         */
        public void setList(ArrayList<SearchFriend> list) {
            if (list != null) {
                this.list = list;
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {

            // Reports zero rows until setList is first called.
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            // Returns the position, not the row's data; callers read rows through getList().
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Standard view-holder reuse: a fresh row is inflated and tagged once, and recycled
            // rows take their child views from the tag.
            if (convertView == null && list.size() != 0) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.bd_addcontact_list_item, null);
                viewHolder.image = (ImageView) convertView
                        .findViewById(R.id.item_photo_image);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.name);
                viewHolder.addBtn = (Button) convertView
                        .findViewById(R.id.add_friend);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final SearchFriend search = list.get(position);
            viewHolder.name.setText(search.getName());
            // Avatars are requested at a 50dp square with a circular transform, falling back to
            // the default photo.
            Glide.with(context)
                    .load(search.getUrl())
                    .override(DataUtil.dp2px(50, context), DataUtil.dp2px(50, context))
                    .transform(new GlideCircleTransform(context, 10))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.default_photo)
                    .error(R.drawable.default_photo)
                    .crossFade()
                    .into(viewHolder.image);

            // "1" shows the grey added state. Any other value shows the blue Add button, but the
            // click handler below acts only on "0".
            if (search.getIsMyFriend().equals("1")) {
                viewHolder.addBtn.setText(context.getString(R.string.have_been_added));
                viewHolder.addBtn.setTextColor(getResources().getColor(R.color.tint_text_background));
                viewHolder.addBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bd_select_button_gary));
            } else {
                viewHolder.addBtn.setText(context.getString(R.string.add_buddy));
                viewHolder.addBtn.setTextColor(getResources().getColor(R.color.white));
                viewHolder.addBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bd_select_blue_button));
            }
            viewHolder.addBtn
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Tapping an already-added row does nothing; only "0" starts a
                            // request.
                            if (search.getIsMyFriend().equals("0")) {
                                friendToAdd = search;
                                addFriend();
                            }
                        }
                    });
            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
            public TextView name;
            public Button addBtn;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child view reach the activity, so tapping empty space on
        // ACTION_DOWN hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean OnChildClick(View v) {
        // Header children carry their id as an int tag. Left hides the keyboard through the decor
        // view's token before finishing, and right runs a search with the progress indicator.
        switch ((int) v.getTag()) {
            case HbsHeader.LEFT_ID:
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                finish();
                break;
            case HbsHeader.RIGHT_ID:
                searchForFriends(true);
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        // Sets the title and the right-hand label; mListener routes header clicks back to
        // OnChildClick.
        obj.style = 16936;
        obj.mTitle = context.getString(R.string.add_friend);
        obj.mRightStr = context.getString(R.string.search);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {

    }


    /**
     * 监听输入框变化
     */
    private void setSearchTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                // Typing never searches by itself. Emptying the field hides the clear icon and
                // no-results label and empties the shared list, and any other text shows the clear
                // icon.
                if (edit.length() == 0) {
                    editDel.setVisibility(View.GONE);
                    addContactSearchHasNoResults.setVisibility(View.GONE);
                    list.clear();
                    adapter.setList(list);
                } else {
                    editDel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Clearing the text triggers afterTextChanged with length 0, which also resets the results.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View arg0) {
            editText.setText("");
        }
    };

}
