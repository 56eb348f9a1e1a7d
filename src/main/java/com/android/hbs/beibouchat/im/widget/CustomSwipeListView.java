/*
 * Turns a sideways drag on a list row into scrolling that row's own content, so its menu slides in
 * from the right. onInterceptTouchEvent records the down point, finds the touched row and closes
 * any menu left open on another row. Once a move passes the swipe test, the list takes the
 * gesture, and onTouchEvent scrolls the row and then snaps it open or shut on release.
 * rightViewWidth is 0 until initMenuLength is called, and with 0 no row can open.
 */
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
		// Converts dp to px with rounding: 80 dp at density 1.5 gives 120.5, which is cast to 120.
		rightViewWidth = (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Width of the rows' menu, in px. */
	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/** The row whose menu was opened last. */
	public View getPreItemView() {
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
			// Maps the adapter position to a child index by subtracting the first visible
			// position: position 12 with 10 first visible is child 2. itemView is null when the
			// down misses every row.
			itemView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (mPreItemView != null && mPreItemView != itemView) {
				hiddenRight(mPreItemView);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Whether the move drags the touched row sideways, which starts its swipe. */
	private boolean startsSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		// A swipe needs a row under the finger, more sideways travel than vertical, and more than
		// 20 px sideways. dx 25 with dy 10 starts one; dx 15 does not.
		swiping = itemView != null && Math.abs(dx) > Math.abs(ev.getY() - downY) && Math.abs(dx) > 20;
		return swiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// where no view of the row took the touch, its moves come here alone; the list's own tap is cancelled
		if (!swiping && ev.getAction() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (swiping && itemView != null) {
			float dx = downX - ev.getX();
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// dx is the travel to the left. Clamping it to 0..rightViewWidth stops a right
				// drag from scrolling past closed and a long left drag from scrolling past fully
				// open.
				itemView.scrollTo((int) Math.max(0, Math.min(rightViewWidth, dx)), 0);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				// Snap rule: with a 120 px menu, releasing after 70 px of left travel opens it,
				// and releasing after 50 px closes it.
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
