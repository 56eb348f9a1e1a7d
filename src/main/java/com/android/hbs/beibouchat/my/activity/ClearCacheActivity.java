/*
 * Offers three clearing actions: cached images, cached voice files and all chat messages. Each row
 * click opens a confirmation dialog with its own message and passes along an action code of 0, 1
 * or 2. The positive button then either empties the image or voice directory given by PathUtil, or
 * asks ConversationManager to clear chats, and shows a success toast. The negative button's
 * listener is empty, so cancelling touches no data.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.dialog.AlertDialog;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.utils.PathUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;

import java.io.File;

/**
 * 清除缓存
 */

public class ClearCacheActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator {
    private RelativeLayout clearPictureRl;  // 清除图片缓存
    private RelativeLayout clearVoiceRl;     // 清除语音缓存
    private RelativeLayout clearMessageRl;  // 删除所有消息
    private HbsHeader mTitle;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_clear_cache_activity);
        context = this;
        initViews();
    }

    private void initViews(){
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        clearPictureRl = (RelativeLayout) findViewById(R.id.clear_cache_picture_rl);
        clearVoiceRl = (RelativeLayout) findViewById(R.id.clear_cache_vice_rl);
        clearMessageRl = (RelativeLayout) findViewById(R.id.clear_cache_message_rl);
        // All three rows share rowListener, which tells them apart by view id.
        clearPictureRl.setOnClickListener(rowListener);
        clearVoiceRl.setOnClickListener(rowListener);
        clearMessageRl.setOnClickListener(rowListener);
    }


    private View.OnClickListener rowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clear_cache_picture_rl:
                    showAlertDialog(R.string.clear_cache_picture_text, 0);
                    break;
                case R.id.clear_cache_vice_rl:
                    showAlertDialog(R.string.clear_cache_vice_text, 1);
                    break;
                case R.id.clear_cache_message_rl:
                    showAlertDialog(R.string.clear_cache_message_text, 2);
                    break;
            }
        }
    };

    /**
     * The strid argument is the string resource shown as the dialog message. The which argument
     * picks the action run on confirm: 0 for images, 1 for voice, 2 for messages. It is final
     * because the anonymous listener captures it.
     */
    private void showAlertDialog(int strid, final int which){
     new AlertDialog(context).builder()
             .setTitle(context.getString(R.string.prompt))
             .setMsg(context.getString(strid))
             .setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     switch (which) {
                         case 0:
                             // Only the directory's contents are removed; the image directory
                             // itself stays in place.
                             deleteAllFiles(PathUtil.getInstance().getImagePath());
                             ToastUtil.show(context, context.getString(R.string.clear_cache_picture_succeed), ToastUtil.LENGTH_LONG);
                             break;
                         case 1:
                             // As with images, the voice directory is emptied but not deleted.
                             deleteAllFiles(PathUtil.getInstance().getVoicePath());
                             ToastUtil.show(context, context.getString(R.string.clear_cache_vice_succeed), ToastUtil.LENGTH_LONG);
                             break;
                         case 2:
                             ConversationManager.getInstance().clearChat();
                             ToastUtil.show(context, context.getString(R.string.clear_cache_message_succeed), ToastUtil.LENGTH_LONG);
                             break;
                     }
                 }
             }).setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener() {
         @Override
         public void onClick(View v) {
         }
     }).show();
    }

    /**
     * 删除所有文件
     */
    private void deleteAllFiles(File root) {
        // listFiles returns null when root is not a directory or cannot be read, and then nothing
        // is deleted.
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    // Recursing first empties the subfolder, because File.delete fails on a
                    // directory that still has entries.
                    deleteAllFiles(f);
                    try {
                        // The boolean result of delete is not checked, and any exception is
                        // swallowed. An entry that cannot be removed is left in place without
                        // notice, and the loop carries on.
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;

        obj.mTitle = getString(R.string.clear_the_cache);
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle = title;
    }

    @Override
    public boolean OnChildClick(View v) {
        // Header children carry an Integer tag that identifies them. Only the left back button is
        // handled, and false is returned in every case.
        int tag = ((Integer) v.getTag()).intValue();
        switch (tag) {
            case HbsHeader.LEFT_ID:
                finish();
                break;
            default:
                break;
        }
        return false;
    }
}
