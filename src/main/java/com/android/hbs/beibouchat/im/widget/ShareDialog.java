/*
 * A dialog anchored to the bottom of the screen, showing a grid of text labels. The public
 * constructor used decides both the labels and which callback object is kept. A tap first
 * dismisses the dialog, then maps the grid position to one method of that object.
 */
package com.android.hbs.beibouchat.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.android.hbs.beibouchat.im.activity.chat.ContactActivity;
import com.android.hbs.beibouchat.im.fragment.MyInformationFragment;
import com.android.hbs.beidouchat.im.R;

/**
 * The platforms to share the app to, or the ways to invite a phone contact, from the bottom of the
 * screen; a tap closes it and shares or invites.
 */
public class ShareDialog {

	private final Dialog dialog;
	private MyInformationFragment.ShareInterface share;
	private ContactActivity.RecommendInterface recommend;

	public ShareDialog(Context context, MyInformationFragment.ShareInterface share) {
		this(context, new String[] { "微信", "朋友圈", "QQ", "新浪微博" });
		this.share = share;
	}

	public ShareDialog(Context context, ContactActivity.RecommendInterface recommend) {
		this(context, new String[] { "微信", "QQ", "短信" });
		this.recommend = recommend;
	}

	private ShareDialog(Context context, String[] labels) {
		View view = LayoutInflater.from(context).inflate(R.layout.bd_share_dialog, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Dismisses first, so the dialog is gone before the share or invite action runs.
				dialog.dismiss();
				// recommend is non-null only through the invite constructor, so it decides which
				// label set the position belongs to. Positions 0, 1 and any other map to its three
				// methods.
				if (recommend != null) {
					if (position == 0) {
						recommend.shareWeiXin();
					} else if (position == 1) {
						recommend.shareQQ();
					} else {
						recommend.shareSinaSMS();
					}
				} else if (position == 0) {
					share.shareWeiXin();
				} else if (position == 1) {
					share.sharePYQ();
				} else if (position == 2) {
					share.shareQQ();
				} else {
					share.shareSinaWB();
				}
			}
		});
		// dialog is assigned after the click listener is built. The listener reads dialog only
		// when a click happens, and by then it has been set.
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	public void show() {
		dialog.show();
	}
}
