/*
 * Extends ListView with a header text row that starts a refresh and a footer text row that starts
 * a load of more rows; both are reported to one IXListViewListener. onTouchEvent watches each
 * gesture. A downward drag longer than PULL_DISTANCE raw pixels, while row 0 is visible, changes
 * the header's text, and lifting the finger then calls onRefresh. A click on the footer calls
 * onLoadMore. mLoading blocks any second start until the caller calls onLoaded, which also puts
 * back both resting texts. The footer is only in the list between addFooter and removeFooter.
 */
package com.albeno.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a header row (pull it down and let go to refresh) and a footer row (touch it to
 * load more). The header is row 0, so the rows of the adapter start at position 1.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Compared with the difference between raw screen Y values, so it is measured in pixels and
	 * does not depend on density.
	 */
	private static final int PULL_DISTANCE = 60;
	private final TextView mHeader;
	private final TextView mFooter;
	private IXListViewListener mListener;
	private boolean mPullRefresh;
	private boolean mPullLoad;
	private boolean mFooterAdded;
	private boolean mLoading;
	/**
	 * -1 marks that no ACTION_DOWN has been seen since the last ACTION_UP; a valid press always
	 * stores a raw Y of 0 or more.
	 */
	private float mDownY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = row(context, "下拉刷新");
		addHeaderView(mHeader, null, false);
		mFooter = row(context, "查看更多");
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three conditions are needed: load-more must be enabled, no refresh or load
				// may be running, and a listener must be set. Otherwise the click only shows the
				// footer as pressed.
				if (mPullLoad && !mLoading && mListener != null) {
					mLoading = true;
					mFooter.setText("加载中…");
					mListener.onLoadMore();
				}
			}
		});
	}

	private static TextView row(Context context, String text) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 20, 0, 20);
		view.setText(text);
		return view;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
	}

	public void addFooter() {
		if (!mFooterAdded) {
			addFooterView(mFooter, null, false);
			mFooterAdded = true;
		}
	}

	public void removeFooter() {
		if (mFooterAdded) {
			removeFooterView(mFooter);
			mFooterAdded = false;
		}
	}

	/**
	 * Ends the refreshing or loading state.
	 */
	public void onLoaded() {
		// Clearing mLoading here is the only way a pull or footer touch can start a new request
		// after one has begun.
		mLoading = false;
		mHeader.setText("下拉刷新");
		mFooter.setText("查看更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The header text changes only while the list is scrolled to its top. A drag that
			// later shrinks below the distance leaves this text as it is until onLoaded.
			if (mDownY >= 0 && getFirstVisiblePosition() == 0 && ev.getRawY() - mDownY > PULL_DISTANCE) {
				mHeader.setText("松开刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			// For example, a press at raw Y 100 that is lifted at 170 moves 70 pixels, which is
			// more than 60, so pulled is true if position 0 is still the first one visible.
			boolean pulled = mDownY >= 0 && getFirstVisiblePosition() == 0 && ev.getRawY() - mDownY > PULL_DISTANCE;
			// The press is cleared before any early exit, so a later move with no new ACTION_DOWN
			// cannot arm the header.
			mDownY = -1;
			if (pulled && mPullRefresh && !mLoading && mListener != null) {
				mLoading = true;
				mHeader.setText("刷新中…");
				mListener.onRefresh();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
