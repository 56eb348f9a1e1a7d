/*
 * Hosts three tab fragments, showing one at a time, and keeps the unread-count label current.
 * onCreate registers MainReceiver for the service's broadcasts and sets Global's init flag. Only
 * then does it start MyService. The receiver sends each action to the fragment that displays it,
 * and most calls wait until that fragment reports being initialised. Back moves the task to the
 * background instead of finishing, so the screen and its receiver stay alive.
 */
package com.android.hbs.beibouchat.im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.widget.dialog.AlertDialog;
import com.android.hbs.beibouchat.im.fragment.ChatAllHistoryFragment;
import com.android.hbs.beibouchat.im.fragment.ContactlistFragment;
import com.android.hbs.beibouchat.im.fragment.MyInformationFragment;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;

/**
 * The main screen: the conversations, contacts and "me" tabs, with the unread count on the
 * conversations tab. It marks the app as initialised and starts MyService, which then links to
 * IM or the BeiDou terminal, and it follows the service's broadcasts.
 */
public class MainActivity extends BaseActivity {

    /**
     * Kept in the same order as tabs: tab i shows fragments[i].
     */
    private Fragment[] fragments;
    private View[] tabs;
    private TextView unreadLabel;
    /**
     * -1 until the first showTab, so that call has no tab to hide.
     */
    private int currentTabIndex = -1;
    private MainReceiver receiver;
    /**
     * Created once with the activity and kept, so switching tabs hides and shows the same
     * instances and they keep their state.
     */
    private ChatAllHistoryFragment chatHistoryFragment = new ChatAllHistoryFragment();
    private ContactlistFragment contactListFragment = new ContactlistFragment();
    private MyInformationFragment myInformationFragment = new MyInformationFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.im_activity_main);
        unreadLabel = (TextView) findViewById(R.id.unread_msg_number);
        tabs = new View[] { findViewById(R.id.btn_conversation), findViewById(R.id.btn_address_list),
                findViewById(R.id.btn_setting) };
        fragments = new Fragment[] { chatHistoryFragment, contactListFragment, myInformationFragment };
        for (int i = 0; i < tabs.length; i++) {
            // A final copy is needed because each click listener captures its own index.
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
        }
        // Starts on the conversations tab.
        showTab(0);

        receiver = new MainReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.hbs.beidouchat.action.LINKE_STATE");
        filter.addAction("com.android.hbs.beidouchat.action.MESSAGE_NOTIFY");
        filter.addAction("com.android.hbs.beidouchat.action.BEI_DOU_MESSAGE_NOTIFY");
        filter.addAction("com.android.hbs.beidouchat.action.WHETHER_THE_BINGDING_BEIDOU_CARD");
        filter.addAction("com.android.hbs.beidouchat.action.FRIENDS_OFFLINE");
        filter.addAction("com.android.hbs.beidouchat.action.FRIENDS_UPDATA");
        // Registered before MyService is started, so the receiver is in place before the service
        // can broadcast.
        registerReceiver(receiver, filter);

        // Set before startService because the service may link only after init is true.
        Global.getInstance().setInit(true);
        startService(new Intent(this, MyService.class));
    }

    private void showTab(int index) {
        // Tapping the tab already shown does nothing.
        if (index == currentTabIndex) {
            return;
        }
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        if (currentTabIndex >= 0) {
            trx.hide(fragments[currentTabIndex]);
            tabs[currentTabIndex].setSelected(false);
        }
        // A fragment is added only on its first visit; after that it is only hidden and shown. For
        // example, going from tab 0 to tab 2 the first time hides 0, adds 2 and shows it.
        if (!fragments[index].isAdded()) {
            trx.add(R.id.fragment_container, fragments[index]);
        }
        trx.show(fragments[index]).commit();
        tabs[index].setSelected(true);
        currentTabIndex = index;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounted on every return, for example after ChatActivity has cleared a conversation's
        // unread count.
        updateUnreadLabel();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** Shows the count of unread messages on the conversations tab. */
    public void updateUnreadLabel() {
        int count = ConversationManager.getInstance().getUnreadMsgsCount();
        // A count of 3 shows "3". At 0 the label becomes INVISIBLE rather than GONE, so the tab
        // layout does not shift.
        if (count > 0) {
            unreadLabel.setText(String.valueOf(count));
            unreadLabel.setVisibility(View.VISIBLE);
        } else {
            unreadLabel.setVisibility(View.INVISIBLE);
        }
    }

    /** Shows a hint; the terminal's answers call this from its thread. */
    public void toastHint(final String hint) {
        // Callers may be on the receiver's or the terminal's thread, so the toast is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(MainActivity.this, hint, ToastUtil.LENGTH_LONG);
            }
        });
    }

    /**
     * The terminal holds another card than the user's: asks, once a link, whether to bind it. The
     * terminal's next $BDSTU then stores the card as the user's (BeiDouManager.checkCardBinding).
     */
    private void promptBinding(final String card) {
        // Set as soon as the dialog is shown and left true whichever button is pressed.
        Global.getInstance().setShowPromptBinding(true);
        new AlertDialog(this).builder().setMsg(getString(R.string.binding_prompt_content, card))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before BindingNumber so that checkCardBinding finds it when the
                        // terminal answers.
                        Global.getInstance().setBeidouCardIsAssignedValue(2);
                        BeiDouManager.getInstance().BindingNumber(card, new BeiDouManager.BeiDouRXACK() {
                            @Override
                            public void okBeiDouRXACK(String data) {
                                // Success and error both just show the terminal's text.
                                toastHint(data);
                            }

                            @Override
                            public void errorBeiDouRXACK(String data) {
                                toastHint(data);
                            }
                        });
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Keeps this activity, its fragments and the registered receiver alive, instead of
            // finishing them as Back normally would.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.hbs.beidouchat.action.MESSAGE_NOTIFY".equals(action)) {
                updateUnreadLabel();
                // Fragment calls are skipped until the fragment reports it is initialised.
                if (chatHistoryFragment.isInit) {
                    chatHistoryFragment.refresh();
                }
            } else if ("com.android.hbs.beidouchat.action.BEI_DOU_MESSAGE_NOTIFY".equals(action)) {
                toastHint(intent.getStringExtra("text"));
            } else if ("com.android.hbs.beidouchat.action.WHETHER_THE_BINGDING_BEIDOU_CARD".equals(action)) {
                promptBinding(intent.getStringExtra("WHETHER_THE_BINGDING_BEIDOU_CARD_PARANETER"));
            } else if ("com.android.hbs.beidouchat.action.FRIENDS_OFFLINE".equals(action)
                    || "com.android.hbs.beidouchat.action.FRIENDS_UPDATA".equals(action)) {
                if (contactListFragment.isInit()) {
                    contactListFragment.refreshContactList();
                }
            } else if ("com.android.hbs.beidouchat.action.LINKE_STATE".equals(action)) {
                // A broadcast without the extra gives -1, which falls to the default case and does
                // nothing.
                int state = intent.getIntExtra("linke_state_parameter", -1);
                switch (state) {
                case 5:
                    toastHint(getString(R.string.connect_conflict));
                    break;
                case 4:
                    if (chatHistoryFragment.isInit) {
                        chatHistoryFragment.link();
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 6:
                    if (chatHistoryFragment.isInit) {
                        // State 2 shows network_unavailable; states 1, 3 and 6 show
                        // unable_to_connect.
                        chatHistoryFragment.showLinkPrompt(true, state == 2 ? R.string.network_unavailable : R.string.unable_to_connect);
                    }
                    break;
                case 0:
                case 8:
                    // States 0 and 8 hide the link prompt and refresh the operations of all three
                    // tabs. The contact list is refreshed without an isInit check.
                    if (chatHistoryFragment.isInit) {
                        chatHistoryFragment.showLinkPrompt(false, 0);
                        chatHistoryFragment.updateOperations();
                    }
                    contactListFragment.updateOperations();
                    if (myInformationFragment.isInit) {
                        myInformationFragment.updateOperations();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
}
