/*
 * A vertical layout whose first child is the inflated header and whose second child must be a
 * ListView, which is found at the first layout. A negative top margin equal to the header's height
 * hides the header. onTouch on the list turns a downward drag at the list's top into a smaller
 * margin and switches between the pull and release states. On lift it either shows the full
 * header, marks the view refreshing and calls the listener, or hides the header again. While
 * refreshing, every touch goes straight to the list until finishRefreshing is called.
 */
package com.android.hbs.beibouchat.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

/**
 * Holds a list and a header above it, hidden: pulling the list down from its top shows the
 * header, and letting go once it is all out starts a refresh, until finishRefreshing hides it.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_FINISHED = 3;

	private final View header;
	private final TextView description;
	private final ProgressBar progressBar;
	private ListView listView;
	private PullToRefreshListener listener;
	private int hideHeaderHeight;
	private int status = STATUS_FINISHED;
	private float yDown = -1;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.bd_pull_to_refresh, this, false);
		description = (TextView) header.findViewById(R.id.description);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		addView(header, 0);
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (listView == null) {
			// Runs only once, while listView is still null, because the header's height is known
			// only after layout. The layout must put a ListView as the second child, or the cast
			// throws ClassCastException.
			hideHeaderHeight = -header.getHeight();
			setHeaderMargin(hideHeaderHeight);
			listView = (ListView) getChildAt(1);
			listView.setOnTouchListener(this);
		}
	}

	private void setHeaderMargin(int margin) {
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		params.topMargin = margin;
		header.setLayoutParams(params);
	}

	private boolean atTop() {
		View first = listView.getChildAt(0);
		// An empty list counts as being at the top. Otherwise the first row must be item 0 with
		// its top at the list's top edge.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() == 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (status == STATUS_REFRESHING || !atTop()) {
			yDown = -1;
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			return false;
		case MotionEvent.ACTION_MOVE:
			// A drag that reached the top partway through the gesture missed its ACTION_DOWN here,
			// so its first move becomes the start point.
			if (yDown < 0) {
				yDown = event.getRawY();
			}
			int distance = (int) (event.getRawY() - yDown);
			if (distance <= 0) {
				return false;
			}
			// Only half the finger travel counts. With a header 100 high, a 150 px drag gives 75 -
			// 100 = -25, which is still the pull state; a 220 px drag gives 10, which is the
			// release state.
			int margin = distance / 2 + hideHeaderHeight;
			status = margin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			description.setText(margin > 0 ? R.string.release_to_refresh : R.string.pull_to_refresh);
			setHeaderMargin(margin);
			return true;
		default:
			yDown = -1;
			if (status == STATUS_RELEASE_TO_REFRESH) {
				status = STATUS_REFRESHING;
				description.setText(R.string.refreshing);
				progressBar.setVisibility(VISIBLE);
				setHeaderMargin(0);
				if (listener != null) {
					listener.onRefresh();
				}
				return true;
			} else if (status == STATUS_PULL_TO_REFRESH) {
				// Lifting before the header is fully out hides it again without a refresh.
				finishRefreshing();
				return true;
			}
			return false;
		}
	}

	/** Hides the header again; called when the refresh is done. */
	public void finishRefreshing() {
		status = STATUS_FINISHED;
		progressBar.setVisibility(GONE);
		setHeaderMargin(hideHeaderHeight);
	}
}
