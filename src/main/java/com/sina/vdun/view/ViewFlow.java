/*
 * Keeps at most one adapter view as its child, and showPage rebuilds it whenever mCurrent changes.
 * A long enough horizontal drag is taken from the children and completed in onTouchEvent, which
 * moves one page and reports the new child.
 */
package com.sina.vdun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time; a horizontal swipe moves to the next or previous page
 * and tells the ViewSwitchListener.
 */
public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private ViewSwitchListener mListener;
	private int mCurrent;
	private float mDownX;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mCurrent = 0;
		showPage();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mListener = listener;
	}

	private void showPage() {
		removeAllViews();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			addView(mAdapter.getView(mCurrent, null, this));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		// Taps and short drags stay with the page. In an 800 px wide view only moves past 100 px
		// are intercepted. mDownX is shared with onTouchEvent, which may never see the DOWN
		// itself.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > getWidth() / 8f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mAdapter != null) {
			float dx = ev.getX() - mDownX;
			// A leftward drag (dx negative) goes forward. Out-of-range targets, such as -1 on the
			// first page, are ignored.
			int next = dx < 0 ? mCurrent + 1 : mCurrent - 1;
			if (Math.abs(dx) > getWidth() / 8f && next >= 0 && next < mAdapter.getCount()) {
				mCurrent = next;
				showPage();
				if (mListener != null) {
					mListener.onSwitched(getChildAt(0), mCurrent);
				}
			}
		}
		// Returning true for every event keeps the gesture's later events, including UP, coming to
		// this view.
		return true;
	}
}
