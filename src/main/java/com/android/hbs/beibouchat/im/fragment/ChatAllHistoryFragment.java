/*
 * Shows the user's chat conversations, newest first, in a swipe list and lets the user open,
 * delete or scan to add contacts. initViews must run before refresh, because refresh and
 * loadConversationsWithRecentChat use the list view, the empty-state layout and the adapter it
 * creates. refresh snapshots conversations that have at least one message from
 * ConversationManager, sorts them by last message time and swaps them into the list the adapter
 * holds. A scan result either opens a web page or starts a user lookup whose id is kept in
 * friendId until onSucceed hands the reply to getUserResult. The connection banner and title are
 * switched by link and showLinkPrompt, which callers outside this class may invoke.
 */
package com.android.hbs.beibouchat.im.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.activity.chat.ChatActivity;
import com.android.hbs.beibouchat.im.activity.chat.GoodFriendInformationActivity;
import com.android.hbs.beibouchat.im.adapter.ChatAllHistoryAdapter;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.CustomSwipeListView;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.my.activity.CaptureZxingActivity;
import com.android.hbs.beibouchat.my.activity.WebViewActivity;
import com.android.hbs.beibouchat.my.model.GetUserInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.IdConversionUtils;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.umeng.analytics.MobclickAgent;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息聊天列表功能Fragment
 */

public class ChatAllHistoryFragment extends BaseFragment implements HttpListener<String> {
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    public static final int RESULT_ZXINGCODE = 50;// 扫码
    private ChatAllHistoryAdapter adapter;
    /**
     * The adapter gets this same list instance, so refresh clears and refills it in place instead
     * of replacing it.
     */
    private List<IMConversation> conversationList = new ArrayList<IMConversation>();
    private CustomSwipeListView listView;
    private LinearLayout nullhistoryLl;
    private boolean isCompleteView = false;
    private InputMethodManager inputMethodManager;
    public RelativeLayout errorItem;
    public TextView errorText;
    public TextView messageTitle;
    public ProgressBar progressBar1;
    public ImageView richscanIv;
    /**
     * Mirrors the last onHiddenChanged value so onResume skips refresh while the fragment is
     * hidden.
     */
    public boolean hidden = false;
    public boolean isInit = false;
    TelephonyManager tm;
    private Request<String> mRequest;
    private List<Request<String>> mRequests;
    private Request<String> mRequest_getUser;
    /**
     * Id from the last scanned share code; set before getUserById and read later in getUserResult
     * to fill the GetUserInfo id.
     */
    private String friendId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.im_fragment_conversation_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView because getView() is only non-null
        // after onCreateView has returned.
        initViews();
    }

    /**
     * 初始化控件
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        setImmerseLayout(getView().findViewById(R.id.contact_title_bar));
        errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
        errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
        messageTitle = (TextView) getView().findViewById(R.id.message_title);
        progressBar1 = (ProgressBar) getView().findViewById(R.id.progressBar1);

        nullhistoryLl = (LinearLayout) getView().findViewById(R.id.nullhistory_ll);
        listView = (CustomSwipeListView) getView().findViewById(R.id.history_list);
        tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // At this point the list is usually still empty, so the empty-state layout shows until the
        // first refresh fills it.
        if (conversationList.size() == 0) {
            nullhistoryLl.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            nullhistoryLl.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        listView.initMenuLength(65);
        adapter = new ChatAllHistoryAdapter(getActivity(), 1, conversationList, listView.getRightViewWidth());

        listView.setAdapter(adapter);

        final String cantChatWithYourself = getResources().getString(R.string.Cant_chat_with_yourself);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳到聊天界面
                IMConversation conversation = adapter.getItem(position);
                String username = conversation.getUserName();

                // Tapping a conversation whose user name equals the logged-in user's id only shows
                // a toast and opens nothing.
                if (username.equals(Global.getInstance().getUserInfo().getId())) {
                    ToastUtil.show(getActivity(), cantChatWithYourself, ToastUtil.LENGTH_LONG);
                    return;
                }
                Intent intent = new Intent(getActivity(), ChatActivity.class);

                intent.putExtra("userId", username);

                // Nickname and avatar come from the friend list; when the returned IMUser has a
                // null id the chat is opened with isFriend set to "0".
                IMUser imUser = FriendsListManager.getInstance().getUser(username);
                intent.putExtra("userName", imUser.getToNick());
                intent.putExtra("avatar", imUser.getAvatar());

                intent.putExtra("isChatAllHistory", "0");// 从消息界面进入便赋值为0

                // The literal user name 1#bdxx adds the isAssistant extra to the chat intent.
                if (username.equals("1#bdxx")) {
                    intent.putExtra("isAssistant", true);
                }
                if (imUser.getId() == null) {
                    intent.putExtra("isFriend", "0");//赋值为0不是好友
                }
                startActivity(intent);
            }
        });

        // 滑动ListView的时候隐藏软键盘
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles item clicks after the keyboard is hidden.
                return false;
            }
        });

        // 面板布局，点击重连网络
        errorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner switches to the connecting state before the broadcast is sent, so the
                // title and spinner change right away.
                link();
                Intent intent = new Intent();
                intent.setAction("com.android.hbs.beidouchat.action.LINKE_TO_IM");
                getActivity().sendBroadcast(intent);
            }
        });
        richscanIv = (ImageView) getView().findViewById(R.id.iv_richscan);
        richscanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openCameraIntent = new Intent(getActivity(), CaptureZxingActivity.class);
                startActivityForResult(openCameraIntent, RESULT_ZXINGCODE);
            }
        });
        // updateOperations() checks this flag so it never touches richscanIv before this method has
        // found it.
        isCompleteView = true;
        isInit = true;
    }

    public void refresh() {
        // Relies on initViews having run: listView, nullhistoryLl and the adapter are used without
        // null checks here or in loadConversationsWithRecentChat.
        conversationList.clear();
        // 获取所有会话，包括陌生人
        List<IMConversation> recentConversations = loadConversationsWithRecentChat();
        if (recentConversations.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            nullhistoryLl.setVisibility(View.GONE);
            // 更新消息列表
            conversationList.addAll(recentConversations);
            // The adapter is only told of changes when the new list is non-empty; with no
            // conversations the list view is hidden instead.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            nullhistoryLl.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取所有会话
     **/
    private List<IMConversation> loadConversationsWithRecentChat() {

        // Returns a list ordered by last message time, newest first, and on each call it also
        // installs the delete callback on the adapter.
        Hashtable<String, IMConversation> conversations = ConversationManager.getInstance().getAllConversations();
        List<Pair<Long, IMConversation>> sortList = new ArrayList<Pair<Long, IMConversation>>();
        /**
         * lastMsgTime will change if one add a msg to conversation or we load
         * more msgs from db, so we need this sortList to sort conversation
         * based on lastMsgTime
         */
        synchronized (conversations) {
            for (IMConversation conversation : conversations.values()) {
                // Conversations with no messages are skipped, so getLastMessage is only called
                // where a message exists.
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, IMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the exception is printed and the snapshot is returned in the order
        // the Hashtable gave.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<IMConversation> list = new ArrayList<IMConversation>();
        for (Pair<Long, IMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        // 从聊天消息中删除会话实现回调
        adapter.setOnRightItemClickListener(new ChatAllHistoryAdapter.onRightItemClickListener() {

            @Override
            public void onRightItemClick(View v, int position) {
                // Position is looked up in the adapter, which is backed by conversationList, so it
                // matches the row that was swiped.
                IMConversation tobeDeleteCons = adapter.getItem(position);
                // 删除此会话
                ConversationManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(),
                        tobeDeleteCons.isGroup(), true);
                adapter.remove(tobeDeleteCons);
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).updateUnreadLabel();

                // refresh rebuilds conversationList from the manager and reinstalls this callback;
                // setAdapter then rebinds the list view before the empty check.
                refresh();
                listView.setAdapter(adapter);
                if (adapter.getCount() <= 0) {
                    nullhistoryLl.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    nullhistoryLl.setVisibility(View.GONE);

                }
            }
        });

        return list;
    }

    /**
     * Sorts in place in descending time order: for times 100 and 200, compare(100, 200) returns 1,
     * so the pair with 200 comes first; equal times return 0 and keep their relative order.
     */
    private void sortConversationByLastChatTime(List<Pair<Long, IMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, IMConversation>>() {
            @Override
            public int compare(final Pair<Long, IMConversation> con1, final Pair<Long, IMConversation> con2) {

                // Comparing longValue() avoids comparing Long objects by reference, which for
                // large values would make equal times look unequal.
                if (con1.first.longValue() == con2.first.longValue()) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Coming back into view reloads the conversations and re-checks whether the scan icon
        // should be shown.
        if (!hidden) {
            refresh();
            updateOperations();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 链接中提示信息
     */
    public void link() {
        Logger.v("---link()");
        // Connecting state: title shows the link hint and the progress bar appears; showLinkPrompt
        // hides the bar again either way.
        messageTitle.setText(getActivity().getString(R.string.link_hint));
        progressBar1.setVisibility(View.VISIBLE);
    }

    /**
     * 没有网络提示信息
     */
    public void showLinkPrompt(boolean isShow, int textid) {
        // With isShow true the banner shows the text for textid and the title says not connected;
        // otherwise the banner is hidden and the title returns to the session label.
        if (isShow) {
            errorText.setText(getString(textid));
            messageTitle.setText(getActivity().getString(R.string.not_connected));
            progressBar1.setVisibility(View.GONE);
            errorItem.setVisibility(View.VISIBLE);
        } else {
            errorItem.setVisibility(View.GONE);
            messageTitle.setText(getActivity().getString(R.string.session));
            progressBar1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, even while hidden, so the scan icon follows the current login
        // type.
        updateOperations();
        // Page start is paired with the page end sent in onPause for analytics page timing.
        MobclickAgent.onPageStart("ChatAllHistoryFragment"); //统计页面
        System.out.println("`````````````````````````````````onResume");
        if (!hidden) {
            refresh();
        }
    }

    public void updateOperations() {
        // When the view is ready, the scan icon is shown and enabled only if Global reports
        // getIsBeiDouLogin as false; otherwise it is hidden and disabled.
        if (isCompleteView) {
            if (!Global.getInstance().getIsBeiDouLogin()) {
                richscanIv.setVisibility(View.VISIBLE);
                richscanIv.setEnabled(true);
            } else {
                richscanIv.setVisibility(View.GONE);
                richscanIv.setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ChatAllHistoryFragment");
    }

    /**
     * 获取用户信息
     */
    private void getUserById(String id) {
        mRequest_getUser = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/getUser", RequestMethod.GET);
        mRequest_getUser.add("id", id);

        // The what value 3 is the key onSucceed switches on to route this reply to getUserResult.
        CallServer.getRequestInstance().add(getActivity(), 3, mRequest_getUser, this, true, true);
    }

    @Override
    public void onSucceed(int what, String result) {
        // Only what 3 is handled; replies for any other what value are ignored.
        switch (what) {
            case 3:
                getUserResult(result);
                break;
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only for response code 9999 is the exception message parsed as JSON, and its message
        // field is toasted; a message that is not valid JSON is just printed.
        if (responseCode == 9999) {
            try {
                JSONObject exceptionMsg = new JSONObject(exception.getMessage());
                String message = exceptionMsg.getString("message");
                ToastUtil.show(getActivity(), message, ToastUtil.LENGTH_LONG);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On view teardown, mRequest and each non-null entry of mRequests are cancelled.
        if (mRequest != null) {
            mRequest.cancel(true);// 取消请求
        }
        if (mRequests != null && !mRequests.isEmpty()) {
            for (Request<String> request : mRequests) {
                if (request != null) {
                    request.cancel(true);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed scans are ignored; only RESULT_OK with the scanner request code is
        // handled.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_ZXINGCODE:
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");
                    // Share codes are decoded by cutting off the prefix and converting the rest
                    // with IdConversionUtils: for the prefix followed by abc, idStr is abc.
                    if (scanResult.contains("http://www.share.example/shares?id=")) {
                        String idStr = scanResult.substring("http://www.share.example/shares?id=".length());
                        friendId = IdConversionUtils.toID(idStr);
                        getUserById(friendId);
                    } else {
                        // Any other result is opened in WebViewActivity only when its scheme is
                        // http or https in any letter case; other text is dropped silently.
                        String scheme = Uri.parse(scanResult).getScheme();
                        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("loadUrl", scanResult);
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 解析用户信息并打开好友资料界面
     */
    private void getUserResult(String result) {
        try {
            // The text is parsed by org.json first, so a malformed reply throws JSONException and
            // is only printed, then it is re-serialized and bound to GetUserInfo by fastjson.
            JSONObject resultObj = new JSONObject(result);
            GetUserInfo userInfo = JSON.parseObject(resultObj.toString(), GetUserInfo.class);
            if (userInfo != null) {
                // The id is overwritten with the scanned friendId rather than taken from the
                // reply.
                userInfo.setId(friendId);
                Intent mIntent = new Intent(getActivity(), GoodFriendInformationActivity.class);
                mIntent.putExtra("id", userInfo.getId());
                mIntent.putExtra("Name", userInfo.getName());
                mIntent.putExtra("url", userInfo.getUrl());
                mIntent.putExtra("Remark", userInfo.getRemark());
                mIntent.putExtra("Location", userInfo.getLocation());
                mIntent.putExtra("isInBlackList", userInfo.getIsInBlackList());
                // whetherFriends is true for any isMyFriend value except the string "0".
                mIntent.putExtra("whetherFriends", !userInfo.getIsMyFriend().equals("0"));
                startActivity(mIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏软键盘
     */
    void hideSoftKeyboard() {
        // 如果当前window的软键盘是隐藏状态的话，则直接返回
        if (getActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            return;
        }
        // hideSoftInputFromWindow needs a window token, so it is only called when some view has
        // focus; HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly by the user.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
