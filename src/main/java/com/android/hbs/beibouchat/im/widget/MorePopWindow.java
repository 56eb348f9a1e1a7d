/*
 * Popup menu dropped below an anchor view, sized to the screen width divided by 2.5. Item clicks
 * pass the clicked view's id to the listener given to showPopupWindow and then dismiss the popup.
 * The add-friend item is only clickable when isFriend is "0"; any other value shows it greyed out
 * with different text. Calling showPopupWindow while the popup is already showing dismisses it
 * instead.
 */
package com.android.hbs.beibouchat.im.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

public class MorePopWindow extends PopupWindow{

    private View contentView;

    private MorePopWindowOnClickListener clickListener;
    
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // clickListener is assigned only in showPopupWindow, so this relies on the popup
            // having been shown through that method.
            clickListener.onPopWindowClick(v.getId());
            MorePopWindow.this.dismiss();
        }
    };
    
    public MorePopWindow(Activity context, String isFriend) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.bd_more_popup_dialog, null);
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        // For example, a 1080 px wide display gives a popup width of (int)(1080 / 2.5) = 432 px.
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth((int)(w / 2.5));
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // The literal is octal zero, i.e. colour 0, so the background is fully transparent.
        ColorDrawable dw = new ColorDrawable(0000000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimationPreview);
        contentView.findViewById(R.id.Empty_the_chat_record).setOnClickListener(onClickListener);
     	contentView.findViewById(R.id.addblacklist).setOnClickListener(onClickListener);
     	contentView.findViewById(R.id.report).setOnClickListener(onClickListener);
     	TextView textView = (TextView) contentView.findViewById(R.id.add_friend_text);
     	// isFriend must be non-null. Only "0" wires the click handler, so the "already added"
     	// state produces no callback.
     	if (isFriend.equals("0")) {
     		textView.setText(context.getString(R.string.add_buddy));
     		textView.setTextColor(context.getResources().getColor(R.color.primary_text_background));
     		contentView.findViewById(R.id.add_friend_text).setOnClickListener(onClickListener);
		}else {
			textView.setText(context.getString(R.string.yet_add_buddy));
			textView.setTextColor(context.getResources().getColor(R.color.hint_text_color));
		}
    }
    
    public void showPopupWindow(View parent,MorePopWindowOnClickListener clickListener) {
        if (!this.isShowing()) {
        	// The listener is replaced on each show, so a popup can be reused with different
        	// handlers.
        	this.clickListener = clickListener;
            // Shown 18 px below the anchor's bottom-left corner.
            this.showAsDropDown(parent, 0, 18);
        } else {
            this.dismiss();
        }
    }
    
    public interface MorePopWindowOnClickListener{
    	public void onPopWindowClick(int id);
    }
}
