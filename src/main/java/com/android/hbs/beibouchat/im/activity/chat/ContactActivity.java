/*
 * Shows the phone's address book matched against chat accounts, and lets the user add matched
 * people as friends or recommend the app to people who have no account. On create, the local
 * contacts are read into phoneContactList and their numbers into phones. Those numbers are posted
 * to the server, and the reply (or a cached copy when offline) is joined back to the local names
 * by showData, sorted by initial and handed to ContactListAdapter, whose SectionIndexer methods
 * drive both the letter headers and the side letter bar. Every network reply arrives in onSucceed,
 * which dispatches on the request code: 0 for the contact match, 1 for share info, 2 for an
 * add-friend call. Each row's button leads either to addFriend or to the share flow, which ends in
 * a dialog offering the WEIXIN, QQ or SMS options.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.model.ContactInfo;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.ShareDialog;
import com.android.hbs.beibouchat.im.widget.SideLetterBar;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.model.ShareInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.CharacterParser;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beibouchat.utils.HanziToPinyin;
import com.android.hbs.beibouchat.utils.MessageUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beibouchat.utils.VerificationUtils;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：通信录
 **/
public class ContactActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {
    /**
     * The list view the adapter is attached to; showData sets the adapter here each time the data
     * is redrawn, and the side bar scrolls it with setSelection.
     */
    private ListView contactListView;
    private Context mContext;
    private CacheManager cmanager;
    /**
     * Server-side matches for the local numbers, parsed from the request 0 reply or from the
     * cache; each entry carries an id, account name, avatar url and a status string of "0", "1" or
     * "2". showData reads it but builds new objects, so it stays as parsed except where an
     * add-friend success sets status "2".
     */
    List<ContactInfo> contactList = new ArrayList<>();
    /**
     * Contact of the most recent addFriend call, read back in onSucceed case 2 to know whom the
     * server just accepted.
     */
    private ContactInfo contactInfo;
    /**
     * Contacts read from the device by getContacts, with spaces and plus signs stripped and
     * duplicate numbers removed; static, so it is replaced whenever an instance runs initViews.
     */
    public static List<ContactInfo> phoneContactList;
    private HbsHeader mTitle;//标题栏
    private Request<String> request_contact;
    private SideLetterBar mSideBar;
    private TextView letterHint;
    /**
     * 汉字转换成拼音的类
     */
    private CharacterParser characterParser;
    /**
     * JSON array of the local numbers posted as the phones parameter; it is filled in initViews,
     * so getContactList sends an empty array if called before that.
     */
    JSONArray phones = new JSONArray();

    /**
     * 通讯录位置数据适配器
     */
    ContactListAdapter contactAdapter;
    private ShareInfo shareInfo;
    /**
     * Stays null until getShareData runs once; loadShareData checks it so that a stale cached
     * share date triggers at most one fresh fetch.
     */
    private Request<String> mRequest_share;
    /**
     * Number the pending share request was made for, passed on to loadShareData when request 1
     * succeeds.
     */
    String phoneNumber;

    /**
     * 控件初始化
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.bd_contact_activity);
        // A SIM that is not ready only produces a warning toast; loading carries on, since the
        // list is built from the address book and the server.
        TelephonyManager mTelephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = mTelephonyManager.getSimState();
        if (simState != TelephonyManager.SIM_STATE_READY) {
            ToastUtil.show(mContext, mContext.getString(R.string.confirm_sim), ToastUtil.LENGTH_LONG);
        }
        // initViews has to run before getContactList, because it fills phones from the address
        // book and creates the adapter that showData attaches.
        initViews();
        // The server request is always sent; when offline the cached list is drawn at once as
        // well, and a later successful reply would redraw it.
        getContactList(true);
        if (!VerificationUtils.isNetworkAvailable(mContext)) {
            getCacheContactList();
        }
    }

    /**
     * 初始控件
     */
    private void initViews() {
        //以下是顶部栏
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        //设置沉浸标签
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        //根据拼音来排列ListView里面的数据类
        characterParser = CharacterParser.getInstance();
        mSideBar = (SideLetterBar) findViewById(R.id.contact_sidrbar);
        letterHint = (TextView) findViewById(R.id.contact_dialog);
        mSideBar.setTextView(letterHint);
        contactListView = (ListView) findViewById(R.id.contact_list);
        contactAdapter = new ContactListAdapter(mContext);
        phoneContactList = getContacts();
        // Each local number goes into phones in the same order as phoneContactList.
        for (ContactInfo c : phoneContactList) {
            phones.put(c.getPhone());
        }

        mSideBar.setOnTouchingLetterChangedListener(new SideLetterBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // With no matched contacts there is nothing to scroll to.
                if (contactList.size() > 0) {
                    //该字母首次出现的位置
                    int position = contactAdapter.getPositionForSection(s.charAt(0));
                    // getPositionForSection returns the first row whose initial equals the touched
                    // letter, or -1 when no contact has it, in which case the list stays where it
                    // is. E.g. touching "C" in a list with initials A, A, C selects row 2.
                    if (position != -1) {
                        contactListView.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * Offline fallback: restores the last reply saved by onSucceed case 0 and shows it; with
     * nothing cached it asks the server again. Parse errors are only printed, leaving the list
     * empty.
     */
    private void getCacheContactList() {
        cmanager = new CacheManager();
        String contactListStr = cmanager.get(GlobalConstant.PHONE_CONTACT_LIST, null);
        if (contactListStr != null) {
            try {
                JSONArray resultJarray = new JSONArray(contactListStr);
                // The string passes through JSONArray first, so malformed cache data fails there
                // with a JSONException before fastjson parses it.
                contactList = JSON.parseArray(resultJarray.toString(), ContactInfo.class);
                showData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getContactList(true);
        }
    }

    private void showData() {
        // Joins server entries to local ones by exact phone match and builds fresh rows that take
        // account data from the server and the display name from the address book. Server entries
        // with no local number are dropped, and the break means only the first matching local
        // entry is used.
        List<ContactInfo> cList = new ArrayList<ContactInfo>();
        for (ContactInfo c : contactList) {
            ContactInfo cInfo = new ContactInfo();
            for (ContactInfo cl : phoneContactList) {
                if (cl.getPhone().equals(c.getPhone())) {
                    cInfo.setName(c.getName());
                    cInfo.setId(c.getId());
                    cInfo.setPhone(c.getPhone());
                    cInfo.setStatus(c.getStatus());
                    cInfo.setUrl(c.getUrl());
                    cInfo.setFirstLetter(c.getFirstLetter());
                    cInfo.setContactName(cl.getContactName());
                    cList.add(cInfo);
                    break;
                }
            }
        }
        // Sets firstLetter from the local name, overwriting the server value copied just above.
        filledData(cList);
        contactListView.setAdapter(contactAdapter);
        // The adapter keeps this same list object, so the sort below reorders the rows it shows.
        contactAdapter.setList(cList);
        // Entries with the same initial compare equal, and Collections.sort is stable, so they
        // keep the server's order, while "#" is pushed after every letter. E.g. initials B, #, A,
        // B sort to A, B, B, #.
        Collections.sort(cList, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo lhs, ContactInfo rhs) {
                if (lhs.getFirstLetter().equals(rhs.getFirstLetter())) {
                    return 0;
                } else if (rhs.getFirstLetter().equals("#")) {
                    return -1;
                } else if (lhs.getFirstLetter().equals("#")) {
                    return 1;
                } else {
                    return lhs.getFirstLetter().compareTo(rhs.getFirstLetter());
                }
            }
        });
    }

    /**
     * 获取通讯录好友列表
     */
    private void getContactList(boolean isPrompt) {
        // Request code 0; the reply is handled in onSucceed case 0. isPrompt is passed to
        // CallServer unchanged.
        request_contact = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/phonesFriend", RequestMethod.POST);
        // The numbers are those normalized by getContacts, so the server sees them with spaces and
        // plus signs removed.
        request_contact.add("phones", phones.toString());
        CallServer.getRequestInstance().add(mContext, 0, request_contact, this, true, isPrompt);
    }

    private Request<String> request_addFriend;

    /**
     * 添加好友
     */
    private void addFriend(ContactInfo contact) {
        // Only the most recent target is kept, so onSucceed case 2 updates the contact of the last
        // call made.
        contactInfo = contact;
        request_addFriend = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/friend", RequestMethod.POST);
        request_addFriend.add("userId", contact.getId());
        // Request code 2, sent with the userId of the chosen contact.
        CallServer.getRequestInstance().add(mContext, 2, request_addFriend, this, true, true);
    }

    /**
     * 根据联系人姓名的拼音填充首字母，非英文字母用#代替
     *
     * @param contactListInfos
     * @return
     */
    private List<ContactInfo> filledData(List<ContactInfo> contactListInfos) {
        // Converts the first character of the local name to pinyin and takes the first letter of
        // the first token, uppercased.
        for (ContactInfo cInfo : contactListInfos) {
            ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(cInfo.getContactName().substring(0, 1));
            // E.g. a token target of "zhang" gives headerName "Z" and header 'z'.
            String headerName = tokens.get(0).target.substring(0, 1).toUpperCase();
            char header = headerName.toLowerCase().charAt(0);
            //首字母为英文大写字母
            if (headerName.matches("[A-Z]")) {
                if (header < 'a' || header > 'z') {
                    cInfo.setFirstLetter("#");
                } else {
                    if (Character.isDigit(headerName.charAt(0))) {
                        cInfo.setFirstLetter("#");
                    } else {
                        cInfo.setFirstLetter(headerName.toUpperCase());
                    }
                }
            } else {
                cInfo.setFirstLetter("#");
            }
        }
        // Entries are changed in place; the returned list is the same object passed in.
        return contactListInfos;
    }


    //读取通信录
    public List<ContactInfo> getContacts() {
        //通信录信息
        List<ContactInfo> list = new ArrayList<ContactInfo>();
        // Reads every phone row, so a person with two numbers yields two entries, sorted by
        // display name in the device locale.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        String sortOrder = "display_name COLLATE LOCALIZED ASC";
        Cursor cursor = getContentResolver().query(uri, projection, null, null, sortOrder);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            // "data1" is the column that the Phone.NUMBER constant in the projection refers to.
            String phoneNum = cursor.getString(cursor.getColumnIndex("data1"));
            ContactInfo man = new ContactInfo();
            man.setContactName(name);
            // Only spaces and plus signs are removed, so dashes or brackets stay, and the result
            // must equal the server's stored form for showData's match.
            man.setPhone(phoneNum.trim().replace(" ", "").replace("+", ""));
            list.add(man);
        }
        cursor.close();
        // Removes later entries whose number repeats an earlier one, keeping the first in
        // display-name order. j runs downward so a removal only shifts entries already checked;
        // e.g. numbers [1, 2, 1, 1] end as [1, 2] after the pass with i = 0.
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).getPhone().equals(list.get(i).getPhone())) {
                    list.remove(j);
                }
            }
        }
        return list;
    }

    /**
     * Dispatches on the request code given to CallServer: 0 contact match, 1 share info, 2 add
     * friend.
     */
    @Override
    public void onSucceed(int what, String response) {
        switch (what) {
            case 0:
                try {
                    // Expects an object whose data field is an array; any other shape throws and
                    // is only printed, leaving the previous list on screen.
                    JSONObject contact = new JSONObject(response);
                    JSONArray resultJarray = (JSONArray) contact.get("data");
                    contactList = JSON.parseArray(resultJarray.toString(), ContactInfo.class);
                    cmanager = new CacheManager();
                    // The raw array is cached so getCacheContactList can rebuild the same list
                    // offline.
                    cmanager.creata(GlobalConstant.PHONE_CONTACT_LIST, null, resultJarray.toString());
                    showData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // phoneNumber is the field set by getShareData, i.e. the contact whose recommend
                // button started the fetch.
                loadShareData(response, phoneNumber);
                cmanager = new CacheManager();
                // Cached under the key the recommend button reads, so later taps reuse it unless
                // its date is older than the user's share date.
                cmanager.creata("getShareInfoCacheUrl", null, response);
                break;
            case 2:
                // Marks every entry with the added contact's id as a friend; showData then
                // rebuilds the rows so the button shows the added state.
                for (ContactInfo c : contactList) {
                    if (c.getId().equals(contactInfo.getId())) {
                        c.setStatus("2");
                    }
                }
                showData();
                // After the server accepts, MessageUtil.addFriendSendText is called with the new
                // friend's id, the friend is stored through FriendsListManager, and the
                // FRIENDS_UPDATA broadcast notifies other screens.
                MessageUtil.addFriendSendText(mContext, contactInfo.getId());//发送消息
                // The IMUser is built from server account data: the id becomes the username and
                // the account name the nick.
                IMUser user = new IMUser();
                user.setAvatar(contactInfo.getUrl());
                user.setNick(contactInfo.getName());
                user.setPhone(contactInfo.getPhone());
                user.setUsername(contactInfo.getId());
                FriendsListManager.getInstance().addFriends(user);//添加好友成功后接口调用成功后添加到(通讯录)[ 数据表]中
                Intent intent = new Intent();
                intent.setAction("com.android.hbs.beidouchat.action.FRIENDS_UPDATA");
                sendBroadcast(intent);
                break;
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only failures with responseCode 9999 reach the user; the exception message is parsed as
        // JSON and its message field is toasted. Other failures, and messages that are not JSON,
        // stay silent.
        if (responseCode == 9999) {
            try {
                String errorMessage = new JSONObject(exception.getMessage()).getString("message");
                ToastUtil.show(mContext, errorMessage, ToastUtil.LENGTH_LONG);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        // Supplies the header setup: a title from resources, an empty right label, and this
        // activity as the listener that receives OnChildClick.
        obj.style = 552;
        obj.mTitle = mContext.getString(R.string.personal_contact);
        obj.mRightStr = "";
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }

    @Override
    public boolean OnChildClick(View v) {
        // The tag of the clicked header child identifies it; only the left button acts, returning
        // RESULT_OK with an empty intent and closing the screen. Always returns false.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case HbsHeader.LEFT_ID://退出通讯录
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                this.finish();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 适配器
     */
    public class ContactListAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * The adapter is an inner non-static class, so it calls the activity's addFriend,
         * getShareData and loadShareData directly and writes its cmanager field.
         */
        private Context mContext;
        /**
         * Null until setList is called; getCount treats null as empty, while getItem, getView and
         * the section methods expect it to be set.
         */
        private List<ContactInfo> contactList = null;

        public ContactListAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public void updateListView(List<ContactInfo> contactList) {
            this.contactList = contactList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contactList == null ? 0 : contactList.size();
        }

        @Override
        public Object getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        public void setList(List<ContactInfo> contactList) {
            // Keeps the caller's list rather than a copy, so later in-place changes such as
            // showData's sort show up on the next notify.
            this.contactList = contactList;
            refresh();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles row views through a ViewHolder so findViewById runs only when a new row is
            // inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bd_contact_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
                viewHolder.head_iv = (ImageView) convertView.findViewById(R.id.contacts_item_image_iv);
                viewHolder.name_tv = (TextView) convertView.findViewById(R.id.contacts_item_name_tv);
                viewHolder.name_xinxin = (TextView) convertView.findViewById(R.id.contacts_xinxin_name_tv);
                viewHolder.addContact_but = (Button) convertView.findViewById(R.id.add_contact);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A letter header is shown only on the first row of each initial. E.g. with initials
            // A, A, B, row 2 has section 'B', first found at 2, so its header shows; row 1 has
            // section 'A', first found at 0, so its header is hidden.
            final ContactInfo contact = contactList.get(position);
            //根据position获取分类的首字母的Char ascii值
            int section = getSectionForPosition(position);
            //如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(contact.getFirstLetter());
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }
            viewHolder.name_tv.setText(contact.getContactName());

            // A missing or empty url gets the default photo directly; otherwise Glide loads a 50dp
            // square through GlideCircleTransform, with the same default photo as placeholder and
            // error image.
            if (contact.getUrl() != null && !contact.getUrl().equals("")) {
                Glide.with(mContext)
                        .load(contact.getUrl())
                        .override(DataUtil.dp2px(50, mContext), DataUtil.dp2px(50, mContext))
                        .transform(new GlideCircleTransform(mContext, 10))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                        .crossFade()
                        .into(viewHolder.head_iv);
            } else {
                viewHolder.head_iv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_photo));
            }
            // Status "0" gets a recommend button, "1" an add button and "2" a grey added button;
            // the second line shows the account name for "1" and "2".
            switch (contact.getStatus()) {
                case "0": //没有新信用户
                    viewHolder.addContact_but.setText(R.string.recommend_text);
                    viewHolder.addContact_but.setTextColor(getResources().getColor(R.color.white));
                    viewHolder.addContact_but.setBackgroundDrawable(getResources().getDrawable(R.drawable.bd_select_blue_button));
                    viewHolder.name_xinxin.setText(R.string.no_xinxin_user);
                    break;
                case "1"://新信用户
                    viewHolder.addContact_but.setText(R.string.button_add);
                    viewHolder.addContact_but.setTextColor(getResources().getColor(R.color.white));
                    viewHolder.addContact_but.setBackgroundDrawable(getResources().getDrawable(R.drawable.bd_select_blue_button));
                    viewHolder.name_xinxin.setText(mContext.getString(R.string.xinxin_text) + contact.getName());
                    break;
                case "2"://好友
                    viewHolder.addContact_but.setText(R.string.have_been_added);
                    viewHolder.addContact_but.setTextColor(getResources().getColor(R.color.tint_text_background));
                    viewHolder.addContact_but.setBackgroundDrawable(getResources().getDrawable(R.drawable.bd_select_button_gary));
                    viewHolder.name_xinxin.setText(mContext.getString(R.string.xinxin_text) + contact.getName());
                    break;
            }
            // The listener is replaced on every bind so a recycled row acts on its current
            // contact: "1" sends an add request, "0" starts the recommend flow, and "2" does
            // nothing.
            viewHolder.addContact_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (contact.getStatus().equals("1")) {
                        addFriend(contact);
                    } else if (contact.getStatus().equals("0")) {
                        cmanager = new CacheManager();
                        // Uses the share reply cached by onSucceed case 1 when present, and
                        // fetches it only when nothing is cached.
                        String dataStr = cmanager.get("getShareInfoCacheUrl", null);
                        if (dataStr != null) {
                            loadShareData(dataStr, contact.getPhone());
                        } else {
                            getShareData(contact.getPhone());
                        }
                    }
                }
            });

            return convertView;
        }

        public class ViewHolder {
            TextView tvLetter;
            ImageView head_iv;
            TextView name_tv;
            TextView name_xinxin;
            Button addContact_but;
        }

        /**
         * 根据ListView的当前位置获取分类的首字母的Char ascii值
         */
        public int getSectionForPosition(int position) {
            // The section is the char code of the initial, e.g. 'B' is 66 and "#" is 35.
            return contactList.get(position).getFirstLetter().charAt(0);

        }

        /**
         * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
         */
        public int getPositionForSection(int section) {
            // Linear scan for the first row whose uppercased initial equals the section code, or
            // -1 if none; this matches the letter's whole run because showData sorts rows so that
            // equal initials are adjacent.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = contactList.get(i).getFirstLetter();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * 提取英文的首字母，非英文字母用#代替。
         */
        private String getAlpha(String str) {
            // Takes the first character after trimming, uppercased; anything outside A to Z maps
            // to "#".
            String sortStr = str.trim().substring(0, 1).toUpperCase();
            if (sortStr.matches("[A-Z]")) {
                return sortStr;
            } else {
                return "#";
            }
        }

        @Override
        public Object[] getSections() {
            // No section array is returned; the side bar and the row headers work through the two
            // position methods instead.
            return null;
        }

    }

    /**
     * Shows a toast for each share outcome, prefixed with the platform's enum name.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtil.show(mContext, platform + mContext.getString(R.string.successfully_recommended), ToastUtil.LENGTH_LONG);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtil.show(mContext, platform + mContext.getString(R.string.recommended_failure), ToastUtil.LENGTH_LONG);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtil.show(mContext, platform + mContext.getString(R.string.recommended_to_cancel_the), ToastUtil.LENGTH_LONG);
        }
    };

    /**
     * 获取分享信息URL
     */
    public void getShareData(String phoneNumber) {
        // Remembers the target number for onSucceed case 1, then sends request code 1 as a GET
        // with no parameters.
        this.phoneNumber = phoneNumber;
        mRequest_share = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/share", RequestMethod.GET);
        CallServer.getRequestInstance().add(mContext, 1, mRequest_share, this, true, false);
    }

    /**
     * 加载推荐数据
     *
     * @param response
     */
    private void loadShareData(String response, String phoneNumber) {
        try {
            // The reply is parsed whole into ShareInfo; a JSON error is swallowed, so a bad reply
            // shows nothing.
            JSONObject resultObj = new JSONObject(response);
            shareInfo = JSON.parseObject(resultObj.toString(), ShareInfo.class);

            if (shareInfo != null) {
                // Both dates are parsed from strings by DateUtils; the dialog opens only when the
                // share info's date is the same as or later than the user's share date.
                Date loginShareDate = DateUtils.getDateToString(Global.getInstance().getUserInfo().getShareDate());
                Date shareDate = DateUtils.getDateToString(shareInfo.getDate());

                if (shareDate.getTime() >= loginShareDate.getTime()) {
                    ShareDialog rd = new ShareDialog(mContext, new RecommendInterface() {

                        @Override
                        public void shareWeiXin() {
                            shareWeiXinMsg();
                        }

                        @Override
                        public void shareQQ() {
                            shareQQMsg();
                        }

                        @Override
                        public void shareSinaSMS() {
                            // The SMS option goes to the number of the contact whose button was
                            // tapped.
                            shareSMSMsg(phoneNumber);
                        }
                    });
                    rd.show();
                } else if (mRequest_share == null) {
                    // A stale cached reply triggers one fresh fetch; once mRequest_share is set, a
                    // reply that is still older simply shows nothing, so this cannot loop.
                    getShareData(phoneNumber);
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Callbacks handed to ShareDialog, one for each share option it offers.
     */
    public interface RecommendInterface {
        void shareWeiXin();

        void shareQQ();

        void shareSinaSMS();
    }

    /**
     * 分享微信消息
     */
    private void shareWeiXinMsg() {
        // Each share uses the last loaded shareInfo for text, title, image and link; with none
        // loaded, a toast says there is nothing to recommend.
        if (shareInfo != null) {
            new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).withText(shareInfo.getContent())
                    .withTitle(shareInfo.getTitle()).withMedia(new UMImage(mContext, shareInfo.getImageUrl()))
                    .withTargetUrl(shareInfo.getUrl()).share();
        } else {
            ToastUtil.show(mContext, mContext.getString(R.string.none_recommend_data), ToastUtil.LENGTH_LONG);
        }
    }

    /**
     * 分享QQ消息
     */
    private void shareQQMsg() {
        if (shareInfo != null) {
            new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).setCallback(umShareListener).withText(shareInfo.getContent())
                    .withTitle(shareInfo.getTitle()).withMedia(new UMImage(mContext, shareInfo.getImageUrl()))
                    .withTargetUrl(shareInfo.getUrl()).share();
        } else {
            ToastUtil.show(mContext, mContext.getString(R.string.none_recommend_data), ToastUtil.LENGTH_LONG);
        }
    }

    /**
     * 分享短信消息
     */
    private void shareSMSMsg(String phoneNumber) {

        if (shareInfo != null) {
            // The SMS body is the title, content and link on three lines.
            sendSMS(phoneNumber, shareInfo.getTitle() + "\n" + shareInfo.getContent() + "\n" + shareInfo.getUrl());
        } else {
            ToastUtil.show(mContext, mContext.getString(R.string.none_recommend_data), ToastUtil.LENGTH_LONG);
        }
    }

    /**
     * 发送短信
     */
    private void sendSMS(String phoneNumber, String message) {
        //方法一：打开系统短信界面
        Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
        // Opens the system message composer addressed to the number, with sms_body prefilled; the
        // user still sends it.
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", message);
        mContext.startActivity(intent);
    }

    /**
     * 方法二：发送短信
     *
     * @param phoneNumber
     * @param message
     */
    private void sendSMS1(String phoneNumber, String message) {
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
        Intent sentIntent = new Intent(SENT_SMS_ACTION);
        // Sends directly through SmsManager instead of opening the composer; divideMessage splits
        // text longer than one SMS into parts, and each part is sent with the same sent-status
        // PendingIntent.
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, 0);
        // 拆分短信内容（手机短信长度限制）
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> divideContents = smsManager.divideMessage(message);
        for (String str : divideContents) {
            smsManager.sendTextMessage(phoneNumber, null, str, sentPI, null);
        }
        // 注册短信发送成功广播
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent _intent) {
                // The receiver toasts success on each RESULT_OK broadcast for SENT_SMS_ACTION, so
                // a message split into several parts can show one toast per part.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        ToastUtil.show(mContext, (mContext.getString(R.string.successfully_recommended)), ToastUtil.LENGTH_LONG);
                        break;
                }
            }
        }, new IntentFilter(SENT_SMS_ACTION));
    }
}
