/*
 * The constructor does all the work: it lays a full-window, dimmed image view over the decor view
 * and removes it on the first tap. No reference to it is kept afterwards.
 */
package com.android.hbs.beibouchat.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A floating guide: shows a guide picture over the whole screen until it is tapped.
 */
public class FloatGuideUtil {

	/**
	 * @param activity the screen to cover
	 * @param drawableId the guide picture
	 * @param tag names the guide view
	 */
	public FloatGuideUtil(Activity activity, int drawableId, String tag) {
		final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		final ImageView guide = new ImageView(activity);
		guide.setTag(tag);
		guide.setImageResource(drawableId);
		// 0x99000000 is black with alpha 0x99, which is 153 of 255, so the screen shows through,
		// darkened.
		guide.setBackgroundColor(0x99000000);
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.removeView(guide);
			}
		});
		// Added last, so it draws above all existing content, and as a clickable view it takes the
		// touches meant for the content below.
		root.addView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
