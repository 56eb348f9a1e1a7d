package com.android.hbs.beibouchat.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows slide left to show a menu on their right: each row is its content, as wide as
 * the list, followed by the menu, getRightViewWidth() wide. A swipe left past half the menu opens
 * it; any other touch closes the open one.
 */
public class CustomSwipeListView extends ListView {

	private int rightViewWidth;
	private float downX;
	private float downY;
	private boolean swiping;
	private View itemView;
	private View mPreItemView;

	public CustomSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the width of the rows' menu, in dp. */
	public void initMenuLength(int dp) {
		rightViewWidth = (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Width of the rows' menu, in px. */
	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/** The row whose menu was opened last. */
	public View getmPreItemView() {
		return mPreItemView;
	}

	public void hiddenRight(View view) {
		if (view != null) {
			view.scrollTo(0, 0);
		}
	}

	private void showRight(View view) {
		view.scrollTo(rightViewWidth, 0);
		mPreItemView = view;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			itemView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (mPreItemView != null && mPreItemView != itemView) {
				hiddenRight(mPreItemView);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && itemView != null) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > Math.abs(ev.getY() - downY) && Math.abs(dx) > 20) {
				swiping = true;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (swiping && itemView != null) {
			float dx = downX - ev.getX();
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				itemView.scrollTo((int) Math.max(0, Math.min(rightViewWidth, dx)), 0);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (dx > rightViewWidth / 2f) {
					showRight(itemView);
				} else {
					hiddenRight(itemView);
				}
				swiping = false;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
