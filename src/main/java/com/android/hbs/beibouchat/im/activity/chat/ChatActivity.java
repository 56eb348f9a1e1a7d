/*
 * Shows and sends the messages of one conversation, the one named by the "userId" extra. The
 * messages live in the IMConversation from ConversationManager, and MessageAdapter reads them
 * straight from it, so every change must be followed by refresh. An outgoing message is added to
 * the conversation as in progress, then handed to IMChatManager, SendMessage or BeiDouManager. Its
 * final status is set in sent, which may run on the link's thread and posts the redraw to the UI
 * thread. The header menu sends friend and blacklist requests through CallServer; the answers come
 * back to onSucceed and onFailed, keyed by request code 0 or 1.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.activity.ShowBigImage;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.callback.CallBackSendUpdata;
import com.android.hbs.beibouchat.im.image.TestPicActivity;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.ImageMessageBody;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.im.model.VoiceMessageBody;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.MorePopWindow;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beibouchat.utils.MessageUtil;
import com.android.hbs.beibouchat.utils.PathUtil;
import com.android.hbs.beibouchat.utils.SendMessage;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.briverel.callbacnk.IMCallBackObj;
import org.briverel.callbacnk.IMCallBackUpload;
import org.briverel.entity.CBData;
import org.briverel.imchat.IMChatManager;

/**
 * The chat with one friend: the conversation's messages, a text input, a picture from the gallery
 * and a voice recorded while a button is held. A text goes over IM, or to the BeiDou terminal while
 * that is the link; the terminal carries no pictures or voices.
 */
public class ChatActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator,
        MorePopWindow.MorePopWindowOnClickListener, HttpListener<String> {

    /**
     * The activity itself, kept in a field so the anonymous listeners and runnables can reach it.
     */
    private Context mContext;
    /**
     * The friend's id: the conversation key, the receipt of every outgoing message, and the
     * parameter of the friend and blacklist requests.
     */
    private String toChatUsername;
    private IMConversation conversation;
    private EditText input;
    private MessageAdapter adapter;
    private ListView listView;
    /**
     * True only between opening the picker and the next onResume, so an image left in
     * Global.imageFile by another screen is never sent here.
     */
    private boolean picking;
    /**
     * Non-null only while recording; stopRecording relies on this to ignore a release when no
     * recording started.
     */
    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * At most one player at a time; it is released before the next voice plays and in onDestroy.
     */
    private MediaPlayer player;
    private Request<String> request_addFriend;
    private Request<String> request_joinBlackList;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a MESSAGE_NOTIFY naming this friend matters. Messages that arrive while the
            // chat is open count as read, so the unread count is cleared before the list is
            // redrawn.
            if (toChatUsername.equals(intent.getStringExtra("PARANETER"))) {
                conversation.resetUnreadMsgCount();
                refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.im_activity_chat);
        toChatUsername = getIntent().getStringExtra("userId");
        conversation = ConversationManager.getInstance().getConversation(toChatUsername);
        // Opening the chat marks its messages read; MainActivity shows the new count when it
        // resumes.
        conversation.resetUnreadMsgCount();
        initView();
        registerReceiver(receiver, new IntentFilter("com.android.hbs.beidouchat.action.MESSAGE_NOTIFY"));
    }

    private void initView() {
        ((HbsHeader) findViewById(R.id.head_title_bar)).create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        input = (EditText) findViewById(R.id.et_sendmessage);
        listView = (ListView) findViewById(R.id.list);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        // Scrolls to the newest message.
        listView.setSelection(adapter.getCount() - 1);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendText drops empty input; input of only spaces is still sent.
                sendText(input.getText().toString());
            }
        });
        findViewById(R.id.btn_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first, so that only a file the picker hands back counts as its answer.
                Global.imageFile = null;
                picking = true;
                startActivity(new Intent(mContext, TestPicActivity.class));
            }
        });
        findViewById(R.id.btn_press_to_speak).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts recording, release stops it with the whole seconds held, and cancel
                // stops with 0, which discards the file.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    record();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The held time is cut to whole seconds. For example, 2700 ms gives 2 and the
                    // voice is sent; 800 ms gives 0 and it is dropped.
                    stopRecording((int) ((event.getEventTime() - event.getDownTime()) / 1000));
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording(0);
                }
                // Consuming ACTION_DOWN is what makes the button receive the UP or CANCEL of the
                // same gesture.
                return true;
            }
        });
    }

    /** Hides pictures and voices while the terminal is the link; sends the picture the picker handed back. */
    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, because the link may change while another screen is in front.
        int media = Global.getInstance().getIsBeiDouLogin() ? View.GONE : View.VISIBLE;
        findViewById(R.id.btn_picture).setVisibility(media);
        findViewById(R.id.btn_press_to_speak).setVisibility(media);
        if (picking && Global.imageFile != null) {
            sendPicture(Global.imageFile);
            // Cleared after sending so a later resume cannot send the same picture again.
            Global.imageFile = null;
        }
        picking = false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private void refresh() {
        // Redraws from the conversation's current messages and scrolls to the last row.
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    /** A new message to the friend, without its body. */
    private IMMessage createMessage(IMMessage.Type type) {
        IMMessage message = IMMessage.createSendMessage(type);
        // The BeiDou flag and the sender are taken from Global when the message is created.
        message.setIsBeidou(Global.getInstance().getIsBeiDouLogin());
        message.setReceipt(toChatUsername);
        message.setUserName(Global.getInstance().getUserInfo().getId());
        message.setMsgTime(DateUtils.getDateLong());
        return message;
    }

    /** Adds the text to the conversation and sends it, as MessageUtil.addFriendSendText does. */
    private void sendText(String content) {
        // Empty input sends nothing and leaves the field as it is.
        if (content.length() == 0) {
            return;
        }
        final IMMessage message = createMessage(IMMessage.Type.TXT);
        message.addBody(new TextMessageBody(content));
        // The message is added and marked in progress before sending, so its row shows the spinner
        // at once. sent later replaces that status.
        conversation.addMessage(message);
        message.setStatus(IMMessage.Status.INPROGRESS.toString());
        input.setText("");
        refresh();
        // Texts go to the terminal while it is the link, otherwise over IM.
        if (Global.getInstance().getIsBeiDouLogin()) {
            BeiDouManager.getInstance().sendBeiDouText(message, new BeiDouManager.BeiDouRXACK() {
                @Override
                public void okBeiDouRXACK(String data) {
                    sent(message, true, data);
                }

                @Override
                public void errorBeiDouRXACK(String data) {
                    sent(message, false, data);
                }
            });
        } else {
            // The message is handed to CallBackSendUpdata before the send starts, the same as
            // upload does for pictures and voices.
            CallBackSendUpdata.getInstance().sendMessage(message);
            SendMessage.getInstance().send(message, content, toChatUsername, new IMCallBackObj() {
                @Override
                public void callBackData(CBData objData) {
                    // IM gives no answer text, so nothing is toasted.
                    sent(message, objData.isStatus(), null);
                }
            });
        }
    }

    private void sendPicture(File file) {
        IMMessage message = createMessage(IMMessage.Type.IMAGE);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the width and height are read; the pixels are not loaded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        ImageMessageBody body = new ImageMessageBody(message.getMsgTime(), null, null, size.outWidth, size.outHeight);
        body.setLocalUrl(file.getPath());
        message.addBody(body);
        try {
            // Java evaluates upload(message) before sendP2PMsgImage runs, so the message is
            // already listed as in progress. If the call throws, sent marks it failed.
            IMChatManager.getInstance().sendP2PMsgImage(message.getMsgId(), file.getPath(), toChatUsername, null,
                    upload(message), size.outWidth, size.outHeight);
        } catch (Exception e) {
            sent(message, false, null);
        }
    }

    /** Records the microphone into a new .amr file of the voice folder while the button is held. */
    private void record() {
        // Named by the current time, so each recording gets a new file in the voice folder.
        voiceFile = new File(PathUtil.getInstance().getVoicePath(), DateUtils.getDateLong() + ".amr");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(voiceFile.getPath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        findViewById(R.id.recording_container).setVisibility(View.VISIBLE);
    }

    /** Ends the recording: one of a second or more is sent with its length, a shorter one dropped. */
    private void stopRecording(int seconds) {
        // The panel is hidden first, even when no recording started.
        findViewById(R.id.recording_container).setVisibility(View.GONE);
        if (recorder == null) {
            return;
        }
        // MediaRecorder.stop can throw when it is called right after start, so a cancelled or
        // too-short recording is only released.
        if (seconds > 0) {
            recorder.stop();
        }
        recorder.release();
        recorder = null;
        if (seconds == 0) {
            // A recording that is not sent has its file deleted.
            voiceFile.delete();
            return;
        }
        IMMessage message = createMessage(IMMessage.Type.VOICE);
        // Carries the file's name, its folder and its length in seconds; the length is shown in
        // the row.
        message.addBody(new VoiceMessageBody(voiceFile.getName(), null, voiceFile.getParent(), seconds));
        try {
            IMChatManager.getInstance().sendP2PMsgVoice(message.getMsgId(), voiceFile.getPath(), seconds,
                    toChatUsername, upload(message));
        } catch (Exception e) {
            sent(message, false, null);
        }
    }

    /**
     * Shows a picture or voice in progress and holds it for the server's answer, which sets its
     * URLs; the returned callback stores the outcome.
     */
    private IMCallBackUpload upload(final IMMessage message) {
        // Adds the message, marks it in progress and redraws before the caller starts the upload,
        // so the row appears at once.
        conversation.addMessage(message);
        message.setStatus(IMMessage.Status.INPROGRESS.toString());
        refresh();
        CallBackSendUpdata.getInstance().sendMessage(message);
        return new IMCallBackUpload() {
            @Override
            public void callBackData(CBData obj) {
                sent(message, obj.isStatus(), null);
            }

            @Override
            public void uploading(double rate) {
            }
        };
    }

    /** Plays a voice: its file on this phone where there is one, else its remote URL. */
    private void play(VoiceMessageBody voice) {
        // Any voice still playing is stopped by releasing its player.
        if (player != null) {
            player.release();
        }
        File file = new File(voice.getLocalUrl(), voice.getFileName());
        player = new MediaPlayer();
        // prepareAsync is used and playback starts only once the player is prepared. This keeps a
        // remote URL from blocking the UI thread.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            // The local file is used when it exists, otherwise the remote URL.
            player.setDataSource(file.isFile() ? file.getPath() : voice.getRemoteUrl());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Called on the link's thread: stores the outcome, and shows it with the terminal's answer. */
    private void sent(final IMMessage message, boolean ok, final String answer) {
        // Status is kept as the enum's string; MessageAdapter compares the same strings.
        message.setStatus((ok ? IMMessage.Status.SUCCESS : IMMessage.Status.FAIL).toString());
        // The conversation stores the new status.
        conversation.updateIMMessage(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the terminal passes an answer; a null or empty answer shows no toast.
                if (answer != null && answer.length() > 0) {
                    ToastUtil.show(mContext, answer, ToastUtil.LENGTH_LONG);
                }
                refresh();
            }
        });
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552 | HbsHeader.RIGHT_IMAGE;
        // The title is the "userName" extra.
        obj.mTitle = getIntent().getStringExtra("userName");
        obj.mRightDrawable = getResources().getDrawable(R.drawable.bd_more_btn);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
    }

    @Override
    public boolean OnChildClick(View v) {
        // The header's children are told apart by tag: LEFT_ID closes the chat, RIGHT_ID opens the
        // menu.
        if ((Integer) v.getTag() == HbsHeader.LEFT_ID) {
            finish();
        } else if ((Integer) v.getTag() == HbsHeader.RIGHT_ID) {
            // "0" marks a chat opened with someone who is not a friend yet
            String isFriend = getIntent().getStringExtra("isFriend");
            // A missing isFriend extra is passed as "1".
            new MorePopWindow(this, isFriend == null ? "1" : isFriend).showPopupWindow(v, this);
        }
        return false;
    }

    /** The chat's menu: clear the record, blacklist, report, or add the stranger as a friend. */
    @Override
    public void onPopWindowClick(int id) {
        switch (id) {
        case R.id.Empty_the_chat_record:
            // The chat is redrawn right after its messages are deleted.
            ConversationManager.getInstance().deleteConversation(toChatUsername, false, true);
            refresh();
            break;
        case R.id.addblacklist:
            // A chat opened with the "isAssistant" extra can't be blacklisted; a toast says so.
            if (getIntent().getBooleanExtra("isAssistant", false)) {
                ToastUtil.show(mContext, getString(R.string.systemID_cannot_join_blacklist), ToastUtil.LENGTH_LONG);
            } else {
                joinBlackList();
            }
            break;
        case R.id.report:
            Intent intent = new Intent(mContext, ReportActivity.class);
            intent.putExtra("userId", toChatUsername);
            // status is "1" whenever an isFriend extra is present, whatever its value, and "0"
            // without one.
            intent.putExtra("status", getIntent().getStringExtra("isFriend") == null ? "0" : "1");
            startActivity(intent);
            break;
        case R.id.add_friend_text:
            addFriend();
            break;
        default:
            break;
        }
    }

    /** Adds the one chatted with as a friend. */
    private void addFriend() {
        request_addFriend = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/friend", RequestMethod.POST);
        request_addFriend.add("userId", toChatUsername);
        // Request code 0; onSucceed uses it to tell this answer from the blacklist one.
        CallServer.getRequestInstance().add(mContext, 0, request_addFriend, this, true, true);
    }

    /** Puts the one chatted with on the blacklist. */
    private void joinBlackList() {
        request_joinBlackList = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/blackName",
                RequestMethod.POST);
        request_joinBlackList.add("id", toChatUsername);
        // Request code 1; any answer code other than 0 is handled as a blacklist success.
        CallServer.getRequestInstance().add(mContext, 1, request_joinBlackList, this, true, true);
    }

    @Override
    public void onSucceed(int what, String response) {
        // Adding the friend: the friend is stored locally and the add-friend text is sent.
        // isFriend is then removed so the menu is passed "1".
        if (what == 0) {
            FriendsListManager.getInstance().addFriends(new IMUser(toChatUsername, getIntent().getStringExtra("userName")));
            MessageUtil.addFriendSendText(mContext, toChatUsername);
            getIntent().removeExtra("isFriend");
            refresh();
        } else {
            // a stranger is blacklisted from the stranger list, where getUser puts one it lacks
            FriendsListManager.getInstance().getUser(toChatUsername);
            FriendsListManager.getInstance().addBlacklist(toChatUsername);
            finish();
        }
        // Sent after either request so MainActivity refreshes the contact list.
        sendBroadcast(new Intent("com.android.hbs.beidouchat.action.FRIENDS_UPDATA"));
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Only response code 9999 shows the exception's message; other failures are silent.
        if (responseCode == 9999) {
            ToastUtil.show(mContext, exception.getMessage(), ToastUtil.LENGTH_LONG);
        }
    }

    /** One row per message, its layout chosen by direction and type. */
    private class MessageAdapter extends BaseAdapter {
        /**
         * Sent rows first, then received rows in the same order. getItemViewType indexes this
         * array with the Type ordinal, so this order must follow the order in which Type declares
         * TXT, IMAGE and VOICE.
         */
        private final int[] layouts = { R.layout.im_row_sent_message, R.layout.im_row_sent_picture,
                R.layout.im_row_sent_voice, R.layout.im_row_received_message, R.layout.im_row_received_picture,
                R.layout.im_row_received_voice };

        @Override
        public int getCount() {
            // Read from the conversation on every call, so the list always reflects it after
            // notifyDataSetChanged.
            return conversation.getAllMessages().size();
        }

        @Override
        public IMMessage getItem(int position) {
            return conversation.getAllMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return layouts.length;
        }

        @Override
        public int getItemViewType(int position) {
            IMMessage message = getItem(position);
            // Received messages are offset by 3. If Type lists TXT, IMAGE and VOICE in that order,
            // a received VOICE gives 2 + 3 = 5, which is im_row_received_voice.
            return message.getType().ordinal() + (message.getDirect() == IMMessage.Direct.RECEIVE ? 3 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final IMMessage message = getItem(position);
            // A recycled view is reused as it is; ListView hands back only views of the same type,
            // so its layout already fits.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(layouts[getItemViewType(position)], parent,
                        false);
            }
            ((TextView) convertView.findViewById(R.id.timestamp))
                    .setText(DateUtils.getTimeTypeString(new Date(message.getMsgTime())));
            switch (message.getType()) {
            case IMAGE:
                final ImageMessageBody image = (ImageMessageBody) message.getBody();
                ImageView picture = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
                // The local file is preferred when the sender is this phone, otherwise the
                // thumbnail URL.
                Glide.with(ChatActivity.this)
                        .load(image.getLocalUrl() != null ? image.getLocalUrl() : image.getThumbnailUrl())
                        .placeholder(R.drawable.im_default_image).error(R.drawable.im_default_image).into(picture);
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ShowBigImage.class);
                        // The full image opens from the local path if there is one, else from the
                        // remote URL.
                        intent.putExtra("uri", image.getLocalUrl() != null ? image.getLocalUrl() : image.getRemoteUrl());
                        intent.putExtra("remotepath", image.getRemoteUrl());
                        intent.putExtra("thumbernailPath", image.getThumbnailUrl());
                        startActivity(intent);
                    }
                });
                break;
            case VOICE:
                final VoiceMessageBody voice = (VoiceMessageBody) message.getBody();
                ((TextView) convertView.findViewById(R.id.tv_length)).setText(voice.getLength() + "\"");
                convertView.findViewById(R.id.iv_voice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(voice);
                    }
                });
                break;
            default:
                ((TextView) convertView.findViewById(R.id.tv_chatcontent))
                        .setText(((TextMessageBody) message.getBody()).getMessage());
                break;
            }
            // Only sent rows show delivery state: a spinner while in progress, a mark on failure,
            // and "delivered" on success.
            if (message.getDirect() == IMMessage.Direct.SEND) {
                String status = message.getStatus();
                convertView.findViewById(R.id.pb_sending).setVisibility(
                        IMMessage.Status.INPROGRESS.toString().equals(status) ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.msg_status).setVisibility(
                        IMMessage.Status.FAIL.toString().equals(status) ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.tv_delivered).setVisibility(
                        IMMessage.Status.SUCCESS.toString().equals(status) ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }
}
