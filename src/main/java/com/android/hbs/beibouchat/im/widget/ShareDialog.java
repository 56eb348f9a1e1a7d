package com.android.hbs.beibouchat.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.android.hbs.beibouchat.im.fragment.MyInformationFragment;
import com.android.hbs.beidouchat.im.R;

/**
 * The platforms to share the app to, from the bottom of the screen; a tap closes it and shares.
 */
public class ShareDialog {

	private final Dialog dialog;

	public ShareDialog(Context context, final MyInformationFragment.ShareInterface share) {
		View view = LayoutInflater.from(context).inflate(R.layout.bd_share_dialog, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "微信", "朋友圈", "QQ", "新浪微博" }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					share.shareWeiXin();
					break;
				case 1:
					share.sharePYQ();
					break;
				case 2:
					share.shareQQ();
					break;
				default:
					share.shareSinaWB();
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
