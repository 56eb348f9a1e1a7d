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
import com.android.hbs.beidouchat.im.R;

/**
 * The ways to invite a phone contact, from the bottom of the screen; a tap closes it and invites.
 */
public class RecommendDialog {

	private final Dialog dialog;

	public RecommendDialog(Context context, final ContactActivity.RecommendInterface recommend) {
		View view = LayoutInflater.from(context).inflate(R.layout.bd_share_dialog, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "微信", "QQ", "短信" }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					recommend.shareWeiXin();
					break;
				case 1:
					recommend.shareQQ();
					break;
				default:
					recommend.shareSinaSMS();
					break;
				}
			}
		});
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	public void show() {
		dialog.show();
	}
}
