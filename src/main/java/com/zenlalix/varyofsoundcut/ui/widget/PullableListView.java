package com.zenlalix.varyofsoundcut.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Asks its OnLoadListener for rows when first laid out empty and whenever it is pulled past its
 * end, once until finishLoading(). Without a listener it is a plain ListView.
 */
public class PullableListView extends ListView implements Pullable {

	public interface OnLoadListener {
		void onLoad(PullableListView v);
	}

	private OnLoadListener mListener;
	private boolean loading;
	private boolean laidOut;

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mListener = listener;
	}

	public void finishLoading() {
		loading = false;
	}

	private void load() {
		if (mListener != null && !loading) {
			loading = true;
			mListener.onLoad(this);
		}
	}

	@Override
	public boolean canPullDown() {
		return getChildCount() == 0 || getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!laidOut) {
			laidOut = true;
			if (getCount() == 0)
				load();
		}
	}

	// deltaY > 0: a drag or fling that goes on past the last row
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (deltaY > 0)
			load();
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}
