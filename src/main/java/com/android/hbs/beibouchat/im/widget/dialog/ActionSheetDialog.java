/*
 * A builder-style bottom sheet. builder() must run first, because it inflates the view and creates
 * the dialog that setCancelable, setCanceledOnTouchOutside, addSheetItem and show all use. Each
 * added item is a centered TextView appended to the content layout, and a tap reports its place
 * and then closes the sheet.
 */
package com.android.hbs.beibouchat.im.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

/**
 * A sheet of choices from the bottom of the screen, with a cancel row.
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		Blue(R.color.actionsheet_blue), Red(R.color.actionsheet_red);

		/**
		 * A color resource id, resolved to an actual color only when an item is added.
		 */
		private final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout content;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.bd_actionsheet_dialog, null);
		content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** Adds a row; which is its place, counted from 1. */
	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		// The place is counted from the rows already in content and fixed when the row is added:
		// the first item added gets 1, the third gets 3.
		final int which = content.getChildCount() + 1;
		TextView item = new TextView(context);
		item.setText(text);
		item.setTextSize(18);
		item.setGravity(Gravity.CENTER);
		// Converts 12 dp to px with truncation: density 2.75 gives 33.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		item.setPadding(0, padding, 0, padding);
		item.setTextColor(context.getResources().getColor(color.color));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the click before dismissing, so the listener runs while the sheet is
				// still open.
				listener.onClick(which);
				dialog.dismiss();
			}
		});
		content.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
