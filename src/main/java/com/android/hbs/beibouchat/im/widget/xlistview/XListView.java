/*
 * A ListView with a header row that grows as the list is pulled down at item 0, and a footer whose
 * bottom padding grows as the list is pulled up at its last item. onTouchEvent tracks finger
 * travel, damps it by OFFSET_RATIO and decides on lift. A header taller than headerHeight sets
 * refreshing and calls onRefresh, and the header stays at headerHeight until stopRefresh. A footer
 * pull beyond loadMoreDelta, or a footer click, calls startLoadMore. The refreshing and loading
 * flags stop a second trigger until the caller's stop method runs. refreshTime is static, so every
 * XListView shows the same time.
 */
package com.android.hbs.beibouchat.im.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

/**
 * A list that refreshes when pulled down at its top past the header's height, and loads more
 * when its footer is clicked or the list is pulled up at its end (while load-more is enabled).
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float OFFSET_RATIO = 1.8f;
	private static String refreshTime;

	private IXListViewListener listener;
	private final View header, headerArrow, headerProgress, footerContent, footerProgress;
	private final TextView headerHint, headerTime, footerHint;
	private final int headerHeight, loadMoreDelta;
	private boolean pullLoad, refreshing, loading;
	private float lastY = -1;
	private int footerPull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 60 dp and 50 dp to px with truncation: at density 2 these are 120 and 100.
		headerHeight = (int) (60 * density);
		loadMoreDelta = (int) (50 * density);
		header = LayoutInflater.from(context).inflate(R.layout.bd_xlistview_header, null);
		// The header starts zero high, so it takes no space until it is pulled.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		addHeaderView(header, null, false);
		View footer = LayoutInflater.from(context).inflate(R.layout.bd_xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// Load-more starts switched off, with the footer content hidden, until a caller enables
		// it.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** The last refresh time shown in the header from now on. */
	public static void setRefreshTime(String time) {
		refreshTime = time;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		stopLoadMore();
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		if (pullLoad && !loading) {
			loading = true;
			footerHint.setVisibility(View.GONE);
			footerProgress.setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
		lp.height = Math.max(0, height);
		header.setLayoutParams(lp);
		headerArrow.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		headerHint.setText(refreshing ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
		headerTime.setText(refreshTime);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// When there is no recorded down (lastY is -1), the first move step moves nothing.
			float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int shown = header.getLayoutParams().height;
			if (getFirstVisiblePosition() == 0 && (shown > 0 || dy > 0)) {
				// Travel is damped: a 90 px drag adds 50 px of header (90 / 1.8). setSelection(0)
				// keeps item 0 pinned while the header grows.
				setHeaderHeight(shown + (int) (dy / OFFSET_RATIO));
				setSelection(0);
				return true;
			}
			// This applies only while load-more is on, no load is running and the last item is
			// visible; an upward move (negative dy) starts or grows footerPull.
			if (pullLoad && !loading && getLastVisiblePosition() == getCount() - 1 && (footerPull > 0 || dy < 0)) {
				// dy -36 adds 20 px. Moving back down shrinks footerPull, but never below 0.
				footerPull = Math.max(0, footerPull - (int) (dy / OFFSET_RATIO));
				footerContent.setPadding(0, 0, 0, footerPull);
				footerHint.setText(footerPull > loadMoreDelta ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
			}
			break;
		default:
			lastY = -1;
			// A refresh starts only if the header is taller than headerHeight at lift; exactly
			// headerHeight does nothing. After that the header settles at headerHeight while
			// refreshing, or collapses to 0 otherwise.
			if (!refreshing && header.getLayoutParams().height > headerHeight) {
				refreshing = true;
				if (listener != null) {
					listener.onRefresh();
				}
			}
			setHeaderHeight(refreshing ? headerHeight : 0);
			if (footerPull > loadMoreDelta) {
				startLoadMore();
			}
			// The footer pull always resets on lift, whether or not loading began.
			footerPull = 0;
			footerContent.setPadding(0, 0, 0, 0);
			break;
		}
		// Every event except a header-pulling move, which returned earlier, still reaches
		// ListView, so normal scrolling carries on alongside the pulls.
		return super.onTouchEvent(ev);
	}
}
